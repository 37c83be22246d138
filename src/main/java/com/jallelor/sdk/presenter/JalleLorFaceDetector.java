/*
 * Base for face detectors. It holds the valid face size range and the last normalized face size,
 * and forwards each detection state to a PublishSubject. Subclasses implement detectFace, which
 * publishes through performAction, and release. The size fields are read and written under this
 * object's monitor, so the bounds can be changed from another thread between frames.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.model.Parameters;

import io.reactivex.subjects.PublishSubject;

import java.util.EnumSet;

/*
 * Base class for face detectors. Holds the face size bounds and publishes
 * the face detection state for each analysed frame.
 */

public abstract class JalleLorFaceDetector implements StateShard<JalleLorFaceDetector.FaceDetectionStates> {

    /**
     * VALID_FACE is the only truthy state. The classic detector publishes only NO_FACE,
     * SMALL_FACE, TOO_CLOSE, TOO_ROTATED and VALID_FACE.
     */
    public enum FaceDetectionStates {
        NOT_OPERATIONAL, NO_FACE, TOO_MANY_FACES, SMALL_FACE, EYES_CLOSED, TOO_ROTATED, TOO_CLOSE, MISSING_LANDMARKS, FACE_OUT_OF_BOUNDS, VALID_FACE
    }

    double minFaceSize = Parameters.DEFAULT_MIN_VALID_FACE_SIZE;
    /**
     * Field initializers run in order, so this starts at 1.25 times the default minimum.
     */
    double maxFaceSize = minFaceSize * 1.25;
    final static String TAG = JalleLorFaceDetector.class.getSimpleName();
    private PublishSubject<FaceDetectionStates> publishSubject = PublishSubject.create();
    /**
     * Ratio of face width to eye distance. It converts eye distance into face size and face size
     * back into eye distance.
     */
    static final double FACE_TO_EYE_MULTIPLIER = 2.4;

    private double cachedNormalizedFaceSize = 0;

    JalleLorFaceDetector() {
    }

    /**
     * Both arguments are ignored, and the classic detector is always returned.
     */
    static JalleLorFaceDetector getJalleLorFaceDetector(Context context, JalleLor.JalleLorConfig jalleLorConfig) {
        return new JalleLorClassicFaceDetector();
    }

    abstract RectF detectFace(Bitmap rawFaceBitmap);

    abstract void release();

    @Override
    public void performAction(FaceDetectionStates action) {
        // A PublishSubject delivers only to current subscribers, so states published before anyone
        // subscribes are lost.
        getPublishSubject().onNext(action);
    }

    @Override
    public PublishSubject<FaceDetectionStates> getPublishSubject() {
        return publishSubject;
    }

    @Override
    public EnumSet<FaceDetectionStates> getAvailableActions() {
        return EnumSet.allOf(FaceDetectionStates.class);
    }

    @Override
    public FaceDetectionStates[] getTruthyState() {
        return new FaceDetectionStates[]{FaceDetectionStates.VALID_FACE};
    }

    synchronized double getMinFaceSize() {
        return minFaceSize;
    }

    synchronized double getCachedNormalizedFaceSize() {
        return cachedNormalizedFaceSize;
    }

    synchronized void setCachedNormalizedFaceSize(double cachedNormalizedFaceSize) {
        this.cachedNormalizedFaceSize = cachedNormalizedFaceSize;
    }

    /**
     * Setting both bounds under one lock keeps detectFace from reading a new minimum paired with
     * an old maximum.
     */
    synchronized void setFaceSizeBounds(double minFaceSize, double maxFaceSize) {
        this.minFaceSize = minFaceSize;
        this.maxFaceSize = maxFaceSize;
    }
}
