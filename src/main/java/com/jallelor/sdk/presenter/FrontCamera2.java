/*
 * Runs a front-facing camera through the Camera2 API for two jobs: a live preview, and a
 * light-level reading taken from a still photo. openCamera starts a background thread, picks the
 * first camera that is not back-facing and has a stream map, builds its image readers through
 * configureCamera, and opens the device. The device's onOpened builds a session that feeds the
 * preview texture and a YUV reader, whose frames are converted to NV21 and passed to
 * listener.onFrame. captureLux2 sends a small JPEG still that ImageSaver writes to a shared file;
 * its EXIF is then turned into lux and published on the camera-lux subject. Two counters, shared
 * between the main looper and the background thread, make the EXIF read wait until the JPEG is on
 * disk. stopPreview stops the thread, then closes everything under the open/close semaphore.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.exifinterface.media.ExifInterface;

import com.jallelor.sdk.hardware.DeviceProfile;
import com.jallelor.sdk.model.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Every camera call here goes through android.hardware.camera2, which needs API 21.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FrontCamera2 extends FrontCamera {
    private static final String TAG = FrontCamera2.class.getSimpleName();

    /**
     * String id of the camera picked in openCamera. configureCamera and CameraManager.openCamera
     * use this id, not the int cameraId passed to the constructor.
     */
    private String mCameraId;

    /**
     * Chosen by getOptimalPreviewSize2. It sizes both the texture buffer and the YUV reader, so
     * every preview frame has these dimensions.
     */
    private Size mPreviewSize;

    /**
     * Sensor active-array rectangle. AE regions are given in its coordinates.
     */
    private Rect mActiveArraySize;

    private Preferences preferences;
    /**
     * Set to true on every lux path that publishes 0.0 instead of a reading.
     */
    private boolean hasInvalidExif;

    /**
     * Must be set through setPreviewTexture before onOpened runs, because
     * createCameraPreviewSession dereferences it.
     */
    private SurfaceTexture texture;

    /**
     * Looper thread for device state callbacks, both image-reader listeners and the repeating
     * preview request. openCamera creates it and stopPreview ends it.
     */
    private HandlerThread mBackgroundThread;

    private Handler mBackgroundHandler;

    /**
     * mImageReader takes JPEG stills for the lux reading; mPreviewImageReader takes YUV preview
     * frames. Each holds at most two images, so every acquired image must be closed.
     */
    private ImageReader mImageReader, mPreviewImageReader;

    /**
     * One file is reused by every lux capture, so each new JPEG overwrites the previous one.
     */
    private File mFile;

    private CameraCaptureSession mCaptureSession;

    private CameraDevice mCameraDevice;

    private CaptureRequest mPreviewRequest;

    /**
     * Kept after the session starts so that setExposureLock can change the lock keys and rebuild
     * the repeating request.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * Single permit. Opening holds it until a device state callback arrives, and closing must take
     * it, so the two cannot overlap.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private boolean isStopping;
    private Context context;
    /**
     * Bound to the main looper. It delays the still capture and polls for the JPEG write.
     */
    private Handler handler;

    /**
     * Volatile because it is set and cleared on the main looper but can be read through
     * isTakingPicture() from other threads.
     */
    private volatile boolean isTakingPicture;
    /**
     * Mirrors the last lock value that setExposureLock applied successfully.
     */
    private boolean exposureLocked;
    private int cameraId;

    private DeviceProfile deviceProfile;

    /**
     * Raised by ImageSaver on the background thread and read on the main looper, hence volatile.
     * It is compared against the requested count before the EXIF is read.
     */
    private volatile int numberOfCameraCapturesWritten = 0;
    private int numberOfCameraCapturesRequested = 0;
    private volatile int lastCameraLuxCaptureDuration;
    private double lastSensorLux;

    /**
     * Only stores its arguments and creates the main-looper handler; the camera is not touched
     * until openCamera.
     */
    FrontCamera2(Context context, int cameraId, Preferences preferences) throws RuntimeException {
        this.context = context;
        this.cameraId = cameraId;
        this.preferences = preferences;
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public boolean isExposureLocked() {
        return exposureLocked;
    }

    /**
     * Called from onOpened on the background thread. The preview request targets both the texture
     * and the YUV reader, so each preview frame reaches onFrame. The JPEG reader's surface is also
     * registered with the session, so a later still can target it without reconfiguring. With a
     * null handler, the session callbacks arrive on the calling thread's looper.
     */
    private void createCameraPreviewSession() {
        try {
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());

            setMeteringAreas();

            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // The device can be closed by stopPreview or a disconnect before configuration
                    // finishes. In that case the session is not kept and no repeating request
                    // starts.
                    if (null == mCameraDevice) {
                        return;
                    }
                    mCaptureSession = cameraCaptureSession;
                    try {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mPreviewRequest = mPreviewRequestBuilder.build();
                        // mCaptureCallback overrides none of CaptureCallback's methods, so
                        // per-frame preview results are not inspected.
                        mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // mCaptureSession stays null here. Later lux captures then find no session and
                    // give their count back, and setExposureLock ends in its catch block.
                    Log.d("FrontCamera", "onConfigureFailed");
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMeteringAreas() {
        // A 200x200 AE region centred on the preview size, using the maximum metering weight of
        // 1000, scaled onto the sensor's active array, whose coordinates AE regions use. For a
        // 640x480 preview and a 4000x3000 array it starts at (1375, 875) and is 1250x1250.
        double scaleX = (double) mActiveArraySize.width() / mPreviewSize.getWidth();
        double scaleY = (double) mActiveArraySize.height() / mPreviewSize.getHeight();
        // Each coordinate is truncated to int after scaling. x and y scale independently, so when
        // the preview and active-array aspect ratios differ, the square becomes a rectangle on the
        // sensor.
        MeteringRectangle meteringRectangleAe = new MeteringRectangle((int)(((double)mPreviewSize.getWidth() / 2.0 - 100) * scaleX),(int)(((double)mPreviewSize.getHeight() / 2.0 - 100) * scaleY),(int)(200 * scaleX),(int)(200 * scaleY), 1000);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRectangleAe});
    }

    @Override
    int[] getPreviewSize() {
        // Returns {0,0} until configureCamera has chosen a size.
        if (mPreviewSize == null) return new int[]{0,0};
        return new int[]{mPreviewSize.getWidth(), mPreviewSize.getHeight()};
    }

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {
        }
    };

    @Override
    public float getOrientationAlpha(int sensorEventOrientation) {
        // Returns 0 for every orientation.
        return 0;
    }

    @Override
    public void setSensorLux(double sensorLux) {
        this.lastSensorLux = sensorLux;
    }

    @Override
    void openCamera(DeviceProfile deviceProfile) {
        // Lives in the app's private files directory, and ImageSaver overwrites it on each
        // capture.
        mFile = new File(context.getFilesDir(), "clux.jpg");

        // Started first, because configureCamera registers the reader listeners on
        // mBackgroundHandler and the open callbacks are delivered there.
        startBackgroundThread();

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first camera in list order that passes both checks. A camera with no
            // LENS_FACING value counts as not back-facing.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // Skip back-facing cameras
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                mCameraId = cameraId;

                // Runs before the device opens, so both readers exist by the time
                // createCameraPreviewSession adds their surfaces.
                configureCamera(deviceProfile);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The permit taken here is released by onOpened, onDisconnected or onError of
            // mStateCallback, or below when openCamera throws and none of them will come.
            // stopPreview waits on the same lock before closing.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // Thrown into the outer catch below, which only prints it, so openCamera returns
                // without opening a device.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            Log.d("FrontCamera", "open camera");

            try {
                manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            } catch (Exception e) {
                mCameraOpenCloseLock.release();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is needed here; the preview starts from onOpened through createCameraPreviewSession.
     */
    @Override
    void startPreview() {
    }

    @Override
    void stopPreview() {
        // quitSafely plus join lets frame and ImageSaver work that is already posted finish before
        // the readers are closed below.
        stopBackgroundThread();

        try {
            // Waits for the permit so that closing cannot overlap an open that is still pending.
            // The finally block gives the permit back even when interrupted.
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                // Nulling the device makes later captureLux2 calls return at once.
                mCameraDevice = null;
            }
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
            if (mPreviewImageReader != null) {
                mPreviewImageReader.close();
                mPreviewImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    void captureLux(Context context, boolean lockExposureAfter) {
        captureLux2(context, lockExposureAfter);
    }

    private void captureLux2(Context context, boolean lockExposureAfter) {
        // Only one lux capture runs at a time; isTakingPicture is cleared in onCaptureCompleted's
        // finally block, in onCaptureFailed, or where no capture could be sent.
        if (isTakingPicture || mCameraDevice == null || isStopping) return;

        // Set before the delayed post, so a second call during the 100 ms wait returns early.
        isTakingPicture = true;

        try {
            if (null == mCameraDevice) {
                return;
            }
            // Counted before sending, so onCaptureCompleted waits for this JPEG. Every path where
            // no JPEG will come takes the count back.
            numberOfCameraCapturesRequested++;
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            // Targets only the JPEG reader, so this still never reaches the preview texture or
            // onFrame.
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                // Runs on the main looper, because the capture is sent from a main-looper runnable
                // with a null handler.
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    com.jallelor.sdk.utils.Log.d(TAG, "camera2 takePicture success");

                    // Wait until the JPEG has been written to mFile
                    // Each capture raises the requested count and ImageSaver raises the written
                    // count once per JPEG, so this is checked again every 50 ms on the main
                    // looper, without blocking it, until every requested JPEG has been written to
                    // mFile before its EXIF is read.
                    if (numberOfCameraCapturesRequested > numberOfCameraCapturesWritten) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCaptureCompleted(session, request, result);
                            }
                        }, 50);
                        // Returning here skips the finally block below, so isTakingPicture stays
                        // true while the wait continues.
                        return;
                    }

                    try {
                        ExifInterface exif = null;
                        try {
                            exif = new ExifInterface(mFile.getPath());

                        final String fNumber = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                        final String exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                        final String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                        if (fNumber != null && exposureTime != null && iso != null) {
                            double N = Double.valueOf(fNumber);
                            double t = Double.valueOf(exposureTime);
                            // The EXIF ISO is scaled by the device profile's multiplier for the
                            // current preferences before use.
                            double ISO = Double.valueOf(iso) * deviceProfile.getIsoMultiplier(preferences);
                            com.jallelor.sdk.utils.Log.d(TAG, String.format("C.Lux inputs: N=%f | t=%f | iso=%f", N, t, ISO));
                            // This is the incident-light meter equation E = N²·C/(t·S) with C =
                            // 250. For example, N=2, t=0.01 and ISO=100 give 4/0.01 = 400, times
                            // 2.5 = 1000, times 100/100 = 1000 lux.
                            double cLux = Math.pow(N, 2) / t * 2.5 * (100.0 / ISO);

                            // Readings below 1 or above 100000 lux, or exposures longer than 10 s,
                            // are rejected. For example, N=2, t=1/30 and ISO=3200 give 9.375 lux
                            // and pass. Failures publish 0.0, so subscribers still receive a
                            // value.
                            if (cLux < 1 || cLux > 100_000 || t > 10) {
                                com.jallelor.sdk.utils.Log.e(TAG, "C.Lux error: the values were out of range!");
                                hasInvalidExif = true;
                                getCameraLuxPublishSubject().onNext(0.0);
                            } else {
                                com.jallelor.sdk.utils.Log.d(TAG, "C.Lux calculated: " + cLux);
                                getCameraLuxPublishSubject().onNext(cLux);
                            }
                        } else {
                            com.jallelor.sdk.utils.Log.e(TAG, "C.Lux error: one of the values were null!");
                            hasInvalidExif = true;
                            getCameraLuxPublishSubject().onNext(0.0);
                        }
                        // Deleted once read, so a later read cannot reuse this image's EXIF.
                        mFile.delete();
                        }
                        catch (IOException e){
                            // The EXIF could not be opened or read. The return still passes
                            // through the finally block below, so lockExposureAfter is still
                            // honoured.
                            e.printStackTrace();
                            isTakingPicture = false;
                            hasInvalidExif = true;
                            getCameraLuxPublishSubject().onNext(0.0);
                            return;
                        }
                    } finally {
                        // The exposure lock is applied only after a reading or a publish of 0.0,
                        // so the preview stays at the exposure this measurement saw.
                        isTakingPicture = false;
                        if (lockExposureAfter) setExposureLock(true);
                    }
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                            @NonNull CaptureRequest request,
                                            @NonNull CaptureFailure failure) {
                    // No JPEG is saved for a failed capture whose image was not captured.
                    if (!failure.wasImageCaptured()) numberOfCameraCapturesRequested--;
                    // On failure, lockExposureAfter is not applied.
                    isTakingPicture = false;
                }
            };

            // Built and sent 100 ms later on the main looper. The request is built at send time
            // from captureBuilder.
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        if (mCaptureSession != null) {
                            mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No capture was sent, so neither a JPEG nor a callback will come for it.
                    numberOfCameraCapturesRequested--;
                    isTakingPicture = false;
                }
            };
            handler.postDelayed(r, 100);
        } catch (Exception e) {
            // For example, createCaptureRequest may throw, or mImageReader may be null. No capture
            // was queued, so the count and the flag are undone.
            e.printStackTrace();
            numberOfCameraCapturesRequested--;
            isTakingPicture = false;
        }
    }

    /**
     * Each call creates a new thread, and the handler is bound to that thread's looper.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely runs messages that are already due and drops delayed ones. The fields are
            // cleared only if the join completes.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener already runs on mBackgroundHandler and posts once more to the same thread. The
     * image is closed after the listener returns, which frees one of the reader's two slots. The
     * NV21 array is newly allocated for each frame.
     */
    private final ImageReader.OnImageAvailableListener mOnPreviewImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    Image image = reader.acquireNextImage();

                    byte[] nv21 = convertYUV420ToNV21(image);

                    if (listener != null)
                        listener.onFrame(FrontCamera2.this, nv21);

                    image.close();
                }
            });
        }
    };

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The image is acquired at once and written on the same background thread; its
            // completion raises numberOfCameraCapturesWritten.
            mBackgroundHandler.post(new ImageSaver(reader.acquireNextImage(), mFile));
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The permit is released before the device is stored, so stopPreview may proceed from
            // this point.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
            // Called after the session is requested, not after it is configured, so the repeating
            // preview may not be running yet.
            listener.cameraReady();
            Log.d("FrontCamera", "camera onOpened");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            // Nulled so that captureLux2 and the session's onConfigured both treat the camera as
            // gone.
            mCameraDevice = null;
            Log.d("FrontCamera", "camera onClosed");
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            Log.d("FrontCamera", "error opening cameraDevice " + error);
        }
    };

    /**
     * A JPEG image has a single plane holding the compressed bytes. They are copied out whole and
     * written over mFile. The image is closed in finally, returning its buffer to the reader.
     */
    private class ImageSaver implements Runnable {
        private final Image mImage;
        private final File mFile;

        ImageSaver(Image image, File file) {
            mImage = image;
            mFile = file;
        }

        @Override
        public void run() {
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(mFile);
                output.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mImage.close();
                // Incremented in finally so the count still advances when the write fails;
                // otherwise the wait in captureLux2 would never see written catch up with
                // requested.
                numberOfCameraCapturesWritten++;
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    void setPreviewTexture(SurfaceTexture tex) {
        // Must be called before the device opens, because createCameraPreviewSession reads it.
        this.texture = tex;
    }

    @Override
    int getLastCameraLuxCaptureDuration() {
        return lastCameraLuxCaptureDuration;
    }

    /**
     * Stores the profile used for the ISO multiplier, then picks the preview size and builds both
     * readers. Any exception is only printed, which leaves those fields unset.
     */
    private void configureCamera(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            mPreviewSize = getOptimalPreviewSize2(map.getOutputSizes(SurfaceTexture.class));
            mActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Uses the smallest JPEG size under FrontCamera1.CompareSizesByArea. Only its EXIF is
            // read later, so a small image is enough.
            Size minExifSize = Collections.min(
                    Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    new FrontCamera1.CompareSizesByArea());
            mImageReader = ImageReader.newInstance(minExifSize.getWidth(), minExifSize.getHeight(),
                    ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            mPreviewImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(mOnPreviewImageAvailableListener, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps two slots. The first two sizes with height/width at most 1.8 fill them; after that, a
     * size replaces slot 1 when its height is closer to the target, or equally close with a
     * smaller height/width. Once both slots are full, each pass sorts them so slot 0 is the
     * closest. At least two sizes must pass the filter, because both slots are read afterwards.
     */
    private Size getOptimalPreviewSize2(Size[] sizes) {
        final int targetPreviewSize = CameraRenderer.getTargetOptimalPreviewWidth();
        Size[] closestPreviewSizes = new Size[2];

        for (Size s : sizes) {
            // For example, 1080x2400 (ratio about 2.22) is skipped, while 1920x1080 (0.5625) is
            // kept.
            if ((double) s.getHeight() / s.getWidth() > 1.8) continue;

            if (closestPreviewSizes[0] == null) {
                closestPreviewSizes[0] = s;
            } else if (closestPreviewSizes[1] == null) {
                closestPreviewSizes[1] = s;
            } else {
                if (Math.abs(s.getHeight() - targetPreviewSize) < Math.abs(closestPreviewSizes[1].getHeight() - targetPreviewSize)) {
                    closestPreviewSizes[1] = s;
                }
                else if (Math.abs(s.getHeight() - targetPreviewSize) == Math.abs(closestPreviewSizes[1].getHeight() - targetPreviewSize)) {
                    if ((double) s.getHeight() / s.getWidth() < (double) closestPreviewSizes[1].getHeight() / closestPreviewSizes[1].getWidth()) {
                        closestPreviewSizes[1] = s;
                    }
                }
            }

            if (closestPreviewSizes[0] != null && closestPreviewSizes[1] != null) {
                Arrays.sort(closestPreviewSizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size o1, Size o2) {
                        if (Math.abs(o1.getHeight() - targetPreviewSize) > Math.abs(o2.getHeight() - targetPreviewSize))
                            return 1;
                        else if (Math.abs(o1.getHeight() - targetPreviewSize) < Math.abs(o2.getHeight() - targetPreviewSize))
                            return -1;
                        else {
                            if ((double) o1.getHeight() / o1.getWidth() > (double) o2.getHeight() / o2.getWidth())
                                return 1;
                            else if ((double) o1.getHeight() / o1.getWidth() < (double) o2.getHeight() / o2.getWidth())
                                return -1;
                            else
                                return 0;
                        }
                    }
                });
            }
        }

        com.jallelor.sdk.utils.Log.d("FrontCameraPS", "two closest preview sizes were: " + closestPreviewSizes[0].getWidth() + "x" + closestPreviewSizes[0].getHeight() +
        " and " + closestPreviewSizes[1].getWidth() + "x" + closestPreviewSizes[1].getHeight());

        // The wider of the two is returned, and slot 1 wins ties. With target 480 and sizes
        // 640x480, 1280x720, 720x480 and 320x240, the slots end as 720x480 and 640x480, so 720x480
        // (ratio 0.667) is returned.
        if ((double) closestPreviewSizes[0].getHeight() / closestPreviewSizes[0].getWidth() <
                (double) closestPreviewSizes[1].getHeight() / closestPreviewSizes[1].getWidth()) {
            com.jallelor.sdk.utils.Log.d("FrontCameraPS", "returning the first");
            return closestPreviewSizes[0];
        }
        else {
            com.jallelor.sdk.utils.Log.d("FrontCameraPS", "returning the second");
            return closestPreviewSizes[1];
        }
    }

    @Override
    void setExposureLock(boolean lock) {
        // AE and AWB are locked or unlocked together. The repeating preview request is replaced
        // with the rebuilt one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
                mPreviewRequest = mPreviewRequestBuilder.build();
                com.jallelor.sdk.utils.Log.d(TAG, lock ? "**** LOCKING CAMERA ****" : "**** UNLOCKING CAMERA ****");
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
                // The flag and the published value change only after setRepeatingRequest succeeds.
                // If it fails, for example because there is no session yet, the lock state stays
                // as before.
                exposureLocked = lock;
                getExposureLockPublishSubject().onNext(exposureLocked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    boolean isTakingPicture() {
        return isTakingPicture;
    }

    private byte[] convertYUV420ToNV21(Image imgYUV420) {
        // Converting YUV_420_888 data to YUV_420_SP (NV21).
        byte[] yRawSrcBytes;
        byte[] outBytes;

        Image.Plane yPlane = imgYUV420.getPlanes()[0];
        yRawSrcBytes = getRawCopy(yPlane.getBuffer());
        Image.Plane vPlane = imgYUV420.getPlanes()[2];
        byte[] vRawSrcBytes = getRawCopy(vPlane.getBuffer());
        Image.Plane uPlane = imgYUV420.getPlanes()[1];
        byte[] uRawSrcBytes = getRawCopy(uPlane.getBuffer());
        // The buffer is width×height×2 bytes, but the loops write width×height Y bytes plus
        // width×height/2 VU bytes. For 640x480, the first 460800 bytes are written and the last
        // 153600 keep the 127 fill.
        int nv21Len = imgYUV420.getWidth()*imgYUV420.getHeight()*2;
        outBytes = new byte[nv21Len];
        Arrays.fill(outBytes, (byte)127);
        ByteBuffer dst = ByteBuffer.wrap(outBytes);
        // Writing Y
        int yRowStride = yPlane.getRowStride();
        int height = imgYUV420.getHeight();
        int width = imgYUV420.getWidth();

        for (int r = 0; r < height; r++) {
            // Only width bytes are copied from each row, so padding in the row stride is skipped.
            // For example, with stride 704 and width 640, 64 bytes per row are dropped.
            dst.put(yRawSrcBytes, r*yRowStride, width);
        }

        // Writing U and V interleaved in NV21 form
        int uvPixelStride = vPlane.getPixelStride();
        int vRowStride = vPlane.getRowStride();
        int uRowStride = uPlane.getRowStride();
        int uvWidth = width;
        int uvHeight = height;

        // Chroma is subsampled 2×2, so height/2 rows of width/2 pairs are written.
        for (int row = 0; row < uvHeight/2; row++) {
            int rowOffsetU = 0;
            int rowOffsetV = 0;
            for (int col = 0; col < uvWidth/2; col+=1) {
                int firstPixelVInputIndex = row*vRowStride + rowOffsetV;
                int firstPixelUInputIndex = row*uRowStride + rowOffsetU;
                byte firstPixelValueV = vRawSrcBytes[firstPixelVInputIndex];
                // V is written before U, which is the NV21 byte order.
                dst.put(firstPixelValueV);
                byte firstPixelValueU = uRawSrcBytes[firstPixelUInputIndex];
                dst.put(firstPixelValueU);

                rowOffsetV += uvPixelStride;
                rowOffsetU += uvPixelStride;
            }
        }

        return dst.array();
    }

    /**
     * The array is sized by the buffer's capacity. Bytes from its position to its limit are copied
     * to the array's start, and the source position advances to the limit. The stride-based
     * indexes above therefore match the plane's layout only when its position starts at 0.
     */
    private byte[] getRawCopy(ByteBuffer buffer) {
        ByteBuffer buf = ByteBuffer.allocate(buffer.capacity());
        buf.put(buffer);
        return buf.array();
    }

}
