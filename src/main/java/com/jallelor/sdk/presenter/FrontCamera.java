/*
 * Abstract front-camera wrapper. A static factory chooses between two implementations by device
 * model, and subclasses supply preview, exposure-lock, lux-capture and size operations. This base
 * links face-detection and contrast events to exposure control through RxJava subscriptions made
 * by rxBindings and disposed by rxUnbind. The lux and exposure-lock subjects are static and shared
 * by every instance.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.jallelor.sdk.hardware.DeviceProfile;
import com.jallelor.sdk.model.Preferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

abstract class FrontCamera {

    /**
     * True only when Build.MODEL equals one exact model string; getFrontCamera then builds
     * FrontCamera2, and every other device gets FrontCamera1.
     */
    static boolean useCamera2() {
        return Build.MODEL.equals("ONEPLUS A3003");
    }

    static FrontCamera getFrontCamera(Context context, int cameraId, Preferences preferences) {
        if (useCamera2())
            return new FrontCamera2(context, cameraId, preferences);
        else
            return new FrontCamera1(context, cameraId, preferences);
    }

    /**
     * Set through setListener; the base class stores it but never calls it itself.
     */
    interface Listener {
        void cameraReady();
        void onFrame(FrontCamera camera, byte[] data);
    }

    /**
     * Static, so every instance and every caller of the two getters share the same two subjects.
     */
    private static PublishSubject<Double> cameraLuxPublishSubject = PublishSubject.create();
    private static PublishSubject<Boolean> exposureLockPublishSubject = PublishSubject.create();

    Listener listener;

    abstract void setPreviewTexture(SurfaceTexture previewTexture);
    abstract void startPreview();
    abstract void stopPreview();
    abstract boolean isExposureLocked();
    abstract void setExposureLock(boolean lock);
    abstract void captureLux(Context context, boolean lockExposureAfter);
    abstract boolean isTakingPicture();
    PublishSubject<Double> getCameraLuxPublishSubject() { return cameraLuxPublishSubject; }
    PublishSubject<Boolean> getExposureLockPublishSubject() { return exposureLockPublishSubject; }
    abstract int[] getPreviewSize();
    abstract float getOrientationAlpha(int surfaceRotation);

    /**
     * Subscriptions made by rxBindings and disposed by rxUnbind.
     */
    private ArrayList<Disposable> disposables = new ArrayList<>();

    abstract void openCamera(DeviceProfile profile);

    void setListener(Listener listener) {
        this.listener = listener;
    }
    abstract int getLastCameraLuxCaptureDuration();
    abstract void setSensorLux(double sensorLux);

    abstract protected Context getContext();


    /**
     * Any face state but NO_FACE starts a lux capture that locks exposure afterwards, unless
     * exposure is already locked; NO_FACE releases a held lock. A contrast event of true also
     * releases a held lock. Both consumers run on the main thread, and each call adds two more
     * subscriptions.
     */
    void rxBindings(PublishSubject<JalleLorFaceDetector.FaceDetectionStates> faceEventPublishSubject, PublishSubject<Boolean> enoughContrastPublishSubject) {
        disposables.add(faceEventPublishSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JalleLorFaceDetector.FaceDetectionStates>() {
                    @Override
                    public void accept(JalleLorFaceDetector.FaceDetectionStates faceDetectionStates) throws Exception {
                        if (faceDetectionStates != JalleLorFaceDetector.FaceDetectionStates.NO_FACE) {
                            if (!isExposureLocked())
                                captureLux(getContext(), true);
                        } else {
                            if (isExposureLocked()) setExposureLock(false);
                        }
                    }
                }));
        disposables.add(enoughContrastPublishSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean enoughContrast) throws Exception {
                        if (enoughContrast && isExposureLocked()) setExposureLock(false);
                    }
                }));
    }

    /**
     * Disposes each subscription not yet disposed; the entries stay in the list, so a later
     * rxBindings appends to it.
     */
    void rxUnbind() {
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed())
                disposable.dispose();
        }
    }
}
