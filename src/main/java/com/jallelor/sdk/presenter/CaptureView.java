/*
 * Lists the calls a capture screen must accept: status, oval, lighting, countdown, logo,
 * debug-text and message updates, plus opening dialogs and ending the flow through finish with its
 * outcome.
 */
package com.jallelor.sdk.presenter;

import android.graphics.Bitmap;

import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.model.Parameters;

/**
 * Package-private, so only types in this package can implement or use it.
 */
interface CaptureView {
    void displayPrivacyPolicy(String url, String version);
    void onFlashingStarted();
    void onFlashingCompleted();
    void setNetworkStatus(int messageId);
    /**
     * There are two overloads. One takes a message id, the other a ready-made message string;
     * both carry the progress value.
     */
    void setStreamingStatus(int messageId, double streamingProgress);
    void setStreamingStatus(String message, double streamingProgress);
    void setOvalHidden(boolean hidden);
    void setOvalColor(int color);
    void setFaceMessage(int messageId);
    void showParamsDialog(Parameters params);
    void setHideOvalSurround(boolean hide);
    void setLightingIndicatorImage(int resourceId);
    void hideLightingIndicatorImage();
    void setProgressHidden(boolean hidden);
    void showDebugText(String text);
    void setDebugTextViewText(String text);
    void showCountdownTimer();
    void hideCountdownTimer();
    void setCountdownText(String text);
    void setLogoImage(Bitmap bitmap);
    void setMessage(String message);
    void setBacklightErrorMessage(int message);
    void setMessageHidden(boolean hide);
    void showInstructionsDialog();
    /**
     * Ends the capture, carrying a success flag, a token, an error code and an exception together.
     */
    void finish(boolean success, String token, String errorCode, JalleLorException exception);
}
