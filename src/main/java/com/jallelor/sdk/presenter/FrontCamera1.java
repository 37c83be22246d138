/*
 * Drives a front camera through the legacy android.hardware.Camera API. It opens and configures
 * the camera (NV21 preview, a preview size near a target height, a range reaching 30 fps, a
 * central metering area), passes each preview frame to the listener, and locks or unlocks auto
 * exposure and white balance together. It also estimates scene brightness: after a 100 ms delay on
 * a main-looper handler it takes a JPEG, reads aperture, exposure time and ISO from its EXIF, and
 * publishes the result, or 0 on failure, through the camera-lux subject. openCamera must run
 * before the preview calls. stopPreview sets isStopping and releases the camera, after which the
 * guarded methods do nothing or return defaults.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import androidx.exifinterface.media.ExifInterface;

import com.jallelor.sdk.hardware.DeviceProfile;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.utils.Benchmark;
import com.jallelor.sdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FrontCamera1 extends FrontCamera {

    /**
     * Camera.Area coordinates run from -1000 to 1000 on each axis, so this is a central square a
     * tenth of the frame wide. The weight of 1000 used with it is the highest the API allows.
     */
    private static final Rect METERING_AREA = new Rect(-100, -100, 100, 100);
    private static final String TAG = FrontCamera1.class.getSimpleName();

    private Context context;
    private int cameraId;
    private Camera camera1;
    private Handler handler;

    /**
     * Volatile because the main-looper callbacks write it and other callers can read it. While it
     * is true, captureLux1 will not start another capture.
     */
    private volatile boolean isTakingPicture;
    private volatile int lastCameraLuxCaptureDuration;
    /**
     * Set by any failed or out-of-range lux reading. The next captureLux1 clears it and publishes
     * 0 instead of taking a picture, so each failure skips exactly one capture.
     */
    private boolean hasInvalidExif;
    private boolean previewActive;
    private boolean exposureLocked;
    private double lastSensorLux;
    private float currentFPS;
    /**
     * Set first thing in stopPreview and cleared by openCamera. While it is true, preview-size
     * reads, exposure locking and lux capture do nothing.
     */
    private boolean isStopping;

    private DeviceProfile deviceProfile;
    private Preferences preferences;

    /**
     * Called once per preview frame with the NV21 bytes, because configureCamera requests that
     * format. Frames are dropped while no listener is set.
     */
    private Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (listener != null)
                listener.onFrame(FrontCamera1.this, data);
        }
    };

    /**
     * Only changes after setExposureLock has applied its parameters without error.
     */
    @Override
    public boolean isExposureLocked() {
        return exposureLocked;
    }

    /**
     * Only stores its arguments; the camera is not opened until openCamera. The handler is tied to
     * the main looper, so the delayed capture work runs on the main thread.
     */
    FrontCamera1(Context context, int cameraId, Preferences preferences) throws RuntimeException {
        this.context = context;
        this.cameraId = cameraId;
        this.preferences = preferences;
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    void openCamera(DeviceProfile deviceProfile) {
        // Failures from Camera.open, for example when the camera is already in use, and anything
        // configureCamera does not catch come out as a new RuntimeException carrying only the
        // original message.
        try {
            camera1 = Camera.open(cameraId);
            configureCamera(deviceProfile);
            // Set here and again in startPreview, because pausePreview clears the callback.
            camera1.setPreviewCallback(cameraPreviewCallback);
            isStopping = false;
        } catch (RuntimeException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Stores deviceProfile, which the lux calculation later uses for its ISO multiplier. All
     * changes go into one Parameters object that is applied by the single setParameters call at
     * the end. An exception before that call is printed, and the camera keeps its previous
     * settings.
     */
    private void configureCamera(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
        try {
            Camera.Parameters params = camera1.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            Camera.Size optimalSize = getOptimalPreviewSize1();
            params.setPreviewSize(optimalSize.width, optimalSize.height);

            int[] optimalFps = getOptimalFps();
            if (optimalFps != null) {
                params.setPreviewFpsRange(optimalFps[0], optimalFps[1]);
                // The API gives frame rates scaled by 1000, so this holds, for example, 30000 for
                // 30 fps; the log divides by 1000. If no range qualifies, currentFPS keeps its
                // earlier value.
                currentFPS = optimalFps[1];
                Log.d(TAG, "Applying Preview Size: " + optimalSize.width + "x" + optimalSize.height + " @ " + (optimalFps[1] / 1000) + "fps");
            }

            // Devices that report zero metering areas reject setMeteringAreas, so the area is only
            // added when supported.
            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(METERING_AREA, 1000));
                params.setMeteringAreas(meteringAreas);
                Log.d(TAG, "Set metering area OK");
            } else {
                Log.d(TAG, "Metering area is unsupported");
            }

            camera1.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the central metering area before an exposure lock, so exposure settles on the
     * middle of the frame. It has no effect where metering areas are unsupported.
     */
    private void setMeteringAreas() {
        try {
            Camera.Parameters params = camera1.getParameters();
            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(METERING_AREA, 1000));
                params.setMeteringAreas(meteringAreas);
                camera1.setParameters(params);
                Log.d(TAG, "-- Reset metering areas! --");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the two sizes whose heights are closest to the target, always in sorted order, so that
     * sizes[0] is the best of the two. Each new candidate is compared only with sizes[1]. It
     * returns the one with the lower height/width ratio, which is not necessarily the closest.
     * Example with target 480 and sizes 640x480, 1280x720, 320x240: the first two sort to
     * [640x480, 1280x720]. 320x240 ties 1280x720 on distance (240) but has a higher ratio, so it
     * is not kept. 0.75 is not below 0.5625, so 1280x720 is returned. Fewer than two qualifying
     * sizes leave a null slot, and the log line then throws NullPointerException.
     */
    private Camera.Size getOptimalPreviewSize1() {
        final int optimalSize = CameraRenderer.getTargetOptimalPreviewWidth();
        Camera.Size[] sizes = new Camera.Size[2];
        List<Camera.Size> previewSizes = camera1.getParameters().getSupportedPreviewSizes();
        for (Camera.Size size : previewSizes) {
            // Skips sizes more than 1.8 times taller than wide.
            if ((double) size.height / size.width > 1.8) continue;
            if (sizes[0] == null) {
                sizes[0] = size;
            } else if (sizes[1] == null) {
                sizes[1] = size;
            } else if (Math.abs(size.height - optimalSize) < Math.abs(sizes[1].height - optimalSize)) {
                sizes[1] = size;
            } else if (Math.abs(size.height - optimalSize) == Math.abs(sizes[1].height - optimalSize) &&
                    ((double) size.height) / (double) size.width < ((double) sizes[1].height) / (double) sizes[1].width) {
                sizes[1] = size;
            }
            if (sizes[0] != null && sizes[1] != null) {
                Arrays.sort(sizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size o1, Camera.Size o2) {
                        if (Math.abs(o1.height - optimalSize) > Math.abs(o2.height - optimalSize))
                            return 1;
                        if (Math.abs(o1.height - optimalSize) < Math.abs(o2.height - optimalSize))
                            return -1;
                        if (((double) o1.height) / (double) o1.width > ((double) o2.height) / (double) o2.width)
                            return 1;
                        if (((double) o1.height) / (double) o1.width < ((double) o2.height) / (double) o2.width)
                            return -1;
                        return 0;
                    }
                });
            }
        }
        Log.d("FrontCameraPS", "two closest preview sizes were: " + sizes[0].width + "x" + sizes[0].height +
                " and " + sizes[1].width + "x" + sizes[1].height);
        // The comparison is strict, so equal ratios return sizes[1].
        if (sizes[0].height / (double) sizes[0].width < sizes[1].height / (double) sizes[1].width) {
            Log.d("FrontCameraPS", "returning the first");
            return sizes[0];
        } else {
            Log.d("FrontCameraPS", "returning the second");
            return sizes[1];
        }
    }

    /**
     * Returns the first range in the device's list order whose upper bound is at least 30000 (30
     * fps), so its lower bound can be anything. It returns null when none qualifies or the query
     * throws.
     */
    private int[] getOptimalFps() {
        try {
            List<int[]> fpsRangeList = camera1.getParameters().getSupportedPreviewFpsRange();
            for (int[] fpsRange : fpsRangeList) {
                if (fpsRange[1] >= 30000) {
                    return fpsRange;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int[] getPreviewSize() {
        Camera.Size size = getPreviewSize1();
        // No open camera, a stop in progress or a failed query all give {0, 0}.
        return size == null ? new int[]{0, 0} : new int[]{size.width, size.height};
    }

    Camera.Size getPreviewSize1() {
        // Reads the field once, so the null check and the parameter query use the same reference
        // even if stopPreview clears the field meanwhile.
        Camera camera1 = this.camera1;
        if (camera1 != null && !isStopping) {
            try {
                return camera1.getParameters().getPreviewSize();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    void setExposureLock(boolean lock) {
        if (camera1 != null && !isStopping) {
            // Runs before the lock so the lock captures exposure metered on the central area.
            setMeteringAreas();
            try {
                Camera.Parameters params = camera1.getParameters();
                Log.d(TAG, lock ? "**** LOCKING CAMERA ****" : "**** UNLOCKING CAMERA ****");
                params.setAutoExposureLock(lock);
                params.setAutoWhiteBalanceLock(lock);
                camera1.setParameters(params);
                // The flag and the published value only change after setParameters succeeds; on an
                // exception both stay as they were.
                exposureLocked = lock;
                getExposureLockPublishSubject().onNext(exposureLocked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void startPreview() {
        if (camera1 == null) return;
        android.util.Log.d("FrontCamera", "startPreview");
        // Set before the try, so it stays true even if startPreview throws. That lets a later
        // pausePreview still stop and detach the camera.
        previewActive = true;
        setListener(listener);
        try {
            camera1.setPreviewCallback(cameraPreviewCallback);
            camera1.startPreview();
            // With a null listener this throws after the preview has started, and the catch below
            // only prints it.
            listener.cameraReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void setPreviewTexture(SurfaceTexture previewTexture) {
        try {
            camera1.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The early return makes repeated calls harmless. After stopping, it detaches the display, the
     * texture and the frame callback, and startPreview sets the callback again.
     */
    private void pausePreview() {
        if (!previewActive) return;
        previewActive = false;
        camera1.stopPreview();
        try {
            camera1.setPreviewDisplay(null);
            setPreviewTexture(null);
            camera1.setPreviewCallback(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void stopPreview() {
        // Set before release, so the guarded methods see the stop before camera1 becomes null. The
        // local copy keeps the check and the release on the same object.
        isStopping = true;
        pausePreview();
        Camera camera1 = this.camera1;
        if (camera1 != null) {
            camera1.release();
            this.camera1 = null;
        }
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    @Override
    int getLastCameraLuxCaptureDuration() {
        return lastCameraLuxCaptureDuration;
    }

    @Override
    void captureLux(Context context, boolean lockExposureAfter) {
        captureLux1(context, lockExposureAfter);
    }

    @Override
    protected Context getContext() {
        return context;
    }

    private void captureLux1(final Context context, final boolean lockExposureAfter) {
        // Only one capture at a time, and none without an open camera or during a stop.
        if (!isTakingPicture && camera1 != null && !isStopping) {
            Log.i(TAG, "<~~~~~ CAPTURING C.LUX ~~~~~>");
            if (hasInvalidExif) { // Skip lux capture if previous attempt failed
                hasInvalidExif = false;
                Log.e(TAG, "Camera has invalid EXIF... skipping C.Lux!");
                getCameraLuxPublishSubject().onNext(0d);
                // Even on the skip path, the requested exposure lock still happens, so callers
                // that wait for the lock are not left waiting.
                if (lockExposureAfter) setExposureLock(true);
                return;
            }
            isTakingPicture = true;
            final Benchmark benchmark = new Benchmark("Get C.Lux").start();
            try {
                // The picture is taken 100 ms later on the main thread. camera1 is checked again
                // inside the runnable because stopPreview may have released it in between.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (camera1 == null) return;
                        try {
                            // Only the JPEG callback is given. Taking a picture stops the preview,
                            // so the finally block below restarts it.
                            camera1.takePicture(null, null, new Camera.PictureCallback() {
                                @Override
                                public void onPictureTaken(byte[] bytes, Camera camera) {
                                    lastCameraLuxCaptureDuration = benchmark.stop();
                                    Log.d(TAG, "camera.takePicture() success");
                                    try {
                                        // Save our jpeg to file
                                        File jpgFile = new File(context.getFilesDir(), "clux.jpg");
                                        FileOutputStream fos = new FileOutputStream(jpgFile);
                                        try {
                                            fos.write(bytes);
                                        } finally {
                                            fos.close();
                                        }

                                        // Analyse the jpeg
                                        ExifInterface exif = new ExifInterface(jpgFile.getPath());
                                        String fNumber = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                                        String exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                                        String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                                        // If any of the three tags is missing, the reading counts
                                        // as invalid.
                                        if (fNumber == null || exposureTime == null || iso == null) {
                                            Log.e(TAG, "C.Lux error: one of the values were null!");
                                            hasInvalidExif = true;
                                            getCameraLuxPublishSubject().onNext(0d);
                                        } else {
                                            double aperture = Double.valueOf(fNumber);
                                            double exposure = Double.valueOf(exposureTime);
                                            // The ISO tag can hold several comma-separated values;
                                            // only the first is used, scaled by the device
                                            // profile's multiplier.
                                            double isoSpeed = Double.valueOf(iso.split(",")[0])
                                                    * deviceProfile.getIsoMultiplier(preferences);

                                            Log.d(TAG, String.format("C.Lux inputs: N=%f | t=%f | iso=%f", aperture, exposure, isoSpeed));

                                            // Empirical formula: B=2.5*(f^2/t)*(100/ISO)
                                            double cLux = 2.5 * (Math.pow(aperture, 2) / exposure) * (100 / isoSpeed);

                                            // A result outside 1 to 100000, or an exposure time
                                            // over 10 s, is rejected. An effective ISO of 0 makes
                                            // cLux infinite and is rejected here too.
                                            if (cLux < 1 || cLux > 100000 || exposure > 10) { // Probably means exif data was invalid!
                                                Log.e(TAG, "C.Lux error: the values were out of range!");
                                                hasInvalidExif = true;
                                                getCameraLuxPublishSubject().onNext(0d);
                                            } else {
                                                Log.d(TAG, "C.Lux calculated: " + cLux);
                                                getCameraLuxPublishSubject().onNext(cLux);
                                            }
                                        }
                                        // Locking comes after publishing, so exposure is held at
                                        // the level the reading was taken under.
                                        if (lockExposureAfter)
                                            setExposureLock(true);
                                        jpgFile.delete();
                                    } catch (IOException e) {
                                        // A picture that cannot be saved or read counts as
                                        // invalid EXIF.
                                        e.printStackTrace();
                                        hasInvalidExif = true;
                                        getCameraLuxPublishSubject().onNext(0d);
                                        if (lockExposureAfter)
                                            setExposureLock(true);
                                    } finally {
                                        // Runs on every path once the picture arrives, which
                                        // clears the busy flag and restarts the preview that
                                        // takePicture stopped.
                                        isTakingPicture = false;
                                        startPreview(); // ensure preview is re-instated
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // takePicture threw synchronously, so no callback will come. The flag
                            // is cleared, the preview is restarted and 0 is published. No exposure
                            // lock is applied on this path.
                            e.printStackTrace();
                            Log.d(TAG, "takePicture() failed, attempting to restart");
                            isTakingPicture = false;
                            startPreview(); // ensure preview is re-instated
                            hasInvalidExif = true;
                            getCameraLuxPublishSubject().onNext(0d);
                        }
                    }
                }, 100);
            } catch (Exception e) {
                // Same recovery as above, for the case where posting the delayed task itself
                // throws.
                e.printStackTrace();
                Log.d(TAG, "takePicture() failed, attempting to restart");
                isTakingPicture = false;
                startPreview(); // ensure preview is re-instated
                hasInvalidExif = true;
                getCameraLuxPublishSubject().onNext(0d);
            }
        }
    }

    @Override
    boolean isTakingPicture() {
        return isTakingPicture;
    }

    /**
     * In the API's scaled units, for example 30000 for 30 fps.
     */
    float getCurrentFPS() {
        return currentFPS;
    }

    @Override
    public void setSensorLux(double sensorLux) {
        this.lastSensorLux = sensorLux;
    }

    @Override
    public float getOrientationAlpha(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_90:
                return 90;
            default:
                return 0;
        }
    }

    /**
     * Orders sizes by pixel count, smallest first. For example, 640x480 (307200) sorts before
     * 1280x720 (921600). Long.signum reduces the difference to -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }
}
