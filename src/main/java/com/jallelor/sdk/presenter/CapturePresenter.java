/*
 * Runs one face-capture session by linking a front camera, face and lighting detectors, a video
 * encoder, a network streamer and a capture view through a state machine of CaptureState values.
 * Camera frames are posted to the handler's looper. There, each frame is either encoded as a
 * requested capture or analysed in the background for face and lighting quality. Detector, sensor,
 * camera-lux and streamer events arrive as Rx emissions on the main thread, update cached state
 * and call performAction. Setup runs from the constructor through cameraReady and finalizeSetup to
 * startClaim. A STARTED stream plus passing checks allows the timed flashing capture, and finish
 * tears everything down once.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.R;
import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.hardware.DeviceProfile;
import com.jallelor.sdk.hardware.Encoder;
import com.jallelor.sdk.model.Claim;
import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.network.ApiClient;
import com.jallelor.sdk.network.InputStreamResponseHandler;
import com.jallelor.sdk.network.JsonResponseHandler;
import com.jallelor.sdk.utils.FpsCounter;
import com.jallelor.sdk.utils.Log;
import com.jallelor.sdk.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MVP model's presenter
 */
class CapturePresenter implements StateShard<CapturePresenter.CaptureState> {
    private static final String TAG = CapturePresenter.class.getSimpleName();

    /**
     * Count of frames encoded during flashing. captureNextFrame divides it by
     * CAPTURE_DELAYS.length to find the current flash-code character, and uses the remainder to
     * pick the delay before the next capture.
     */
    private int frameNumber;

    /**
     * Captures scheduled but not yet taken. The delayed runnable in captureNextFrame increments it
     * and onFrame decrements it, both through mainLooperHandler. While it is above zero, each
     * incoming frame is encoded instead of analysed.
     */
    private volatile int requestedCaptures = 0;
    /**
     * Makes cameraReady configure the encoder and run finalizeSetup only on the first ready
     * callback.
     */
    private boolean encoderConfigured;
    /**
     * Encoded output produced while the streamer cannot yet accept data. sendEnqueuedEncodedFrames
     * sends it front-first when flashing starts, so queued frames keep their encoding order.
     */
    private Queue<byte[]> encodedFramesQueue = new LinkedList<>();
    /**
     * faceFpsCounter is pinged after each finished face/lighting analysis, and toString reports
     * the averages of both counters.
     */
    private FpsCounter cannyFpsCounter = new FpsCounter(20);
    private FpsCounter faceFpsCounter = new FpsCounter(20);

    /**
     * Latest face and lighting states from the detectors' subjects. canProceedToCapture checks
     * them against each detector's truthy states.
     */
    private JalleLorFaceDetector.FaceDetectionStates faceDetectorState = JalleLorFaceDetector.FaceDetectionStates.NOT_OPERATIONAL;
    private LightingDetector.LightingDetectorStates lightingDetectorState = LightingDetector.LightingDetectorStates.NONE;
    /**
     * Latest streamer state. It stays null until the streamer emits its first event.
     */
    private Streamer.StreamerState streamerState;

    private JalleLor.JalleLorConfig config;

    private Context applicationContext;
    private CaptureView captureActivity;
    private CameraRenderer cameraRenderer;
    /**
     * Only performAction assigns this. CHECKING_CAPTURE_VARIABLES is never stored here, because
     * that action always resolves into CAN_START_CAPTURE or CANNOT_START_CAPTURE.
     */
    private CaptureState currentState = CaptureState.CANNOT_START_CAPTURE;
    private SensorManager sensorManager;
    private Encoder encoder;
    private Streamer streamer;
    private ApiClient apiClient;
    private LightingDetector lightingDetector;
    private FrontCamera camera;
    private JalleLorFaceDetector faceDetector;
    /**
     * Handler on the looper given to the constructor. Frame handling, capture triggers, network
     * error callbacks, logo display and finish are all posted through it, so the shared fields
     * they touch are used from that one thread.
     */
    private Handler mainLooperHandler;
    /**
     * Set when an analysis task starts and cleared in onPostExecute. At most one background
     * analysis runs at a time, and frames that arrive meanwhile skip analysis.
     */
    private boolean faceLightDetectorBusy = false;
    /**
     * Every subscription made in rxBindings goes here, so rxUnbind can dispose them together.
     */
    private ArrayList<Disposable> disposables = new ArrayList<>();

    /**
     * The first finish runnable sets this. Later finish runnables then return at once, and
     * captureNextFrame stops scheduling captures.
     */
    private boolean isFinishing;
    /**
     * When true, entering CAN_START_CAPTURE starts a countdown to FLASHING and the valid-face
     * prompt changes from tap-to-begin to a beginning-in message.
     */
    private boolean shouldAutoStart;
    /**
     * Countdown subscription, or null when no countdown runs. It is disposed on FLASHING, on
     * dropping back to CANNOT_START_CAPTURE and in rxUnbind.
     */
    private Disposable autostartTimer = null;
    /**
     * Fires once, 8000 ms after finalizeSetup, to show the slow-loading network status. The
     * STARTED streamer event or rxUnbind cancels it first.
     */
    private Disposable slowNetworkTimer = null;
    /**
     * The last inversion state from the sensor manager. INVERTED_GRAY_FLASH also forces inverted
     * flash colours in captureNextFrame.
     */
    private SensorManager.InversionState inversionState;
    private DeviceProfile deviceProfile;
    /**
     * Raised by each camera-lux event. The next completed analysis sends the capture variables to
     * the streamer and lowers it, so one send happens per event.
     */
    private boolean sendCluxAfterNextFrame = false;

    /**
     * Sends encoder output to the streamer. Any failure, whether from sending or from the encoder
     * itself, ends the session through finish with an exception.
     */
    private Encoder.EncoderListener encoderListener = new Encoder.EncoderListener() {
        @Override
        public void onReady(Encoder encoder) {
            Log.d(TAG, "*** Encoder Ready ***");
        }

        @Override
        public void onFrameEncoded(Encoder encoder, byte[] bytes) {
            // Data produced before the streamer can send is kept in encodedFramesQueue instead of
            // being dropped.
            if (streamer.canSendData()) {
                try {
                    streamer.sendVideoData(bytes);
                } catch (JalleLorException e) {
                    finish(false, null, null, e);
                }
            } else {
                Log.d(TAG, "SPS/PPS header emitted early: encoding this frame to send later!");
                encodedFramesQueue.add(bytes);
            }
        }

        @Override
        public void onFinishedEncoding(Encoder encoder) {
            Log.e(TAG, "*** Finished encoding! ***");

            try {
                streamer.sendFinal();
            } catch (JalleLorException e) {
                finish(false, null, null, e);
            }
        }

        @Override
        public void onError(Encoder encoder, Exception e) {
            Log.e(TAG, "*** Encoder error! ***");
            // The encoder exception is wrapped as GENERAL_ERROR, keeping its localized message.
            final JalleLorException encoderException = new JalleLorException(JalleLorException.Reason.GENERAL_ERROR, e.getLocalizedMessage());
            finish(false, null, null, encoderException);
        }
    };

    private FrontCamera.Listener cameraListener = new FrontCamera.Listener() {
        // The listener is attached on every ready callback, but the configuration below runs only
        // once.
        @Override
        public void cameraReady() {
            encoder.setListener(encoderListener);

            if (!encoderConfigured) {
                encoderConfigured = true;

                // A missing preview size ends the session before anything is configured. Otherwise
                // the encoder is sized to the preview, so encodeFrame receives frames of exactly
                // that size.
                if (camera.getPreviewSize() == null) {
                    finish(false, null, null, new JalleLorException(JalleLorException.Reason.GENERAL_ERROR, "Could not get camera preview size"));
                    return;
                }
                int width = camera.getPreviewSize()[0];
                int height = camera.getPreviewSize()[1];

                encoder.configure(width, height);
                // The sensor manager starts only after the encoder is configured, and
                // finalizeSetup then starts the encoder and the network setup.
                sensorManager.start();
                finalizeSetup();
            }
        }

        @Override
        public void onFrame(FrontCamera camera, final byte[] frame) {
            // requestedCaptures is manipulated on the main looper thread, so handle the frame there
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A pending request takes this frame. With requestedCaptures at 1, the frame
                    // is encoded, the counter drops to 0, frameNumber goes up and captureNextFrame
                    // schedules the next trigger, so each capture chains the next.
                    if (requestedCaptures > 0) {
                        requestedCaptures--;

                        // finish sets encoder to null, so frames handled after teardown are not
                        // encoded.
                        if (encoder != null) {
                            encoder.encodeFrame(frame);
                        }

                        frameNumber++;
                        Log.d(TAG, Utils.timingInfo() + "    Frame captured! " + frameNumber);

                        captureNextFrame();
                    } else {
                        //not a requested frame, perform face/lighting detection:
                        if ((currentState == CaptureState.CANNOT_START_CAPTURE || currentState == CaptureState.CAN_START_CAPTURE || currentState == CaptureState.CHECKING_CAPTURE_VARIABLES) && faceDetector != null && !faceLightDetectorBusy) {
                            faceLightDetectorBusy = true;
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (camera == null) return null;

                                    // A preview size below 1 in either dimension skips the
                                    // analysis, and onPostExecute still clears the busy flag.
                                    int[] ps = camera.getPreviewSize();
                                    if (ps[0] < 1 || ps[1] < 1) {
                                        return null;
                                    }

                                    // The detectors take a Bitmap, so the NV21 preview frame is
                                    // compressed to JPEG at quality 80 and decoded back.
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    YuvImage yuv = new YuvImage(frame, ImageFormat.NV21, ps[0], ps[1], null);
                                    yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 80, out);

                                    byte[] imageBytes = out.toByteArray();
                                    Bitmap probablyRotatedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(deviceProfile.isHorizontallyFlipped() ? 90 : -90); //rotate +90 or -90 depending on the device profile so that output bitmap is upright
                                    matrix.postScale(-1, 1, probablyRotatedBitmap.getWidth() / 2f, probablyRotatedBitmap.getHeight() / 2f); //mirror horizontally
                                    // The rotated and mirrored copy is built with filtering
                                    // enabled. Its dimensions are swapped relative to the preview
                                    // when the rotation is ±90.
                                    final Bitmap bitmap = Bitmap.createBitmap(probablyRotatedBitmap, 0, 0, probablyRotatedBitmap.getWidth(), probablyRotatedBitmap.getHeight(), matrix, true);

                                    // The face rectangle found here lets the lighting detector
                                    // measure light around the face. Its returned minimum face
                                    // size becomes the lower bound for later detections, while the
                                    // upper bound stays at the default.
                                    RectF faceRect = faceDetector.detectFace(bitmap);
                                    double minFaceSize = lightingDetector.detectLighting(bitmap, faceRect);

                                    // adjust the accepted face size bounds to the measured lighting
                                    faceDetector.setFaceSizeBounds(minFaceSize, Parameters.DEFAULT_MAX_FACE_SIZE);

                                    // Holding the background thread 50 ms after each analysis
                                    // keeps the busy flag set longer, which lowers how often
                                    // analyses can start.
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    faceLightDetectorBusy = false;
                                    faceFpsCounter.ping();

                                    // The lighting capture variables are extended with the cached
                                    // sensor lux ("slux") and the normalized face size ("nface"),
                                    // then shown indented by two spaces as debug text.
                                    JSONObject captureVariables = lightingDetector.getCaptureVariables();
                                    try {
                                        captureVariables.put("slux", sensorManager.getCachedSensorLux());
                                        captureVariables.put("nface", faceDetector.getCachedNormalizedFaceSize());

                                        if (captureActivity != null)
                                            captureActivity.showDebugText(captureVariables.toString(2));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Sends only when a camera-lux event arrived since the last
                                    // send, and clears the flag first so each event causes at most
                                    // one send.
                                    if (sendCluxAfterNextFrame) {
                                        sendCluxAfterNextFrame = false;
                                        try {
                                            if (streamer != null) {
                                                streamer.sendLuxData(captureVariables);
                                            }
                                            Log.d(TAG, "Sending Capture Variables: " + captureVariables.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.execute();
                        }
                    }
                }
            });
        }
    };

    /**
     * Static, so one subject is shared by every CapturePresenter instance. performAction emits
     * each requested action on it before acting.
     */
    private static PublishSubject<CaptureState> publishSubject = PublishSubject.create();


    /**
     * Stores the collaborators and picks the device profile, which decides the renderer flip and
     * the analysis rotation. It then creates the handler, attaches the claim to the streamer and
     * binds the camera, with the face detector and exposure-unlock subjects passed to it, before
     * subscribing to events in rxBindings.
     */
    CapturePresenter(Context applicationContext, JalleLor.JalleLorConfig config, Looper looper, CaptureView captureActivity, Preferences preferences, Claim claim,
                     CameraRenderer cameraRenderer, SensorManager sensorManager, Encoder encoder, Streamer streamer, ApiClient apiClient, FrontCamera camera, LightingDetector lightingDetector, JalleLorFaceDetector faceDetector) {

        this.config = config;
        this.applicationContext = applicationContext;
        this.captureActivity = captureActivity;
        this.cameraRenderer = cameraRenderer;
        this.sensorManager = sensorManager;
        this.encoder = encoder;
        this.streamer = streamer;
        this.apiClient = apiClient;
        this.lightingDetector = lightingDetector;
        this.camera = camera;
        this.faceDetector = faceDetector;

        deviceProfile = DeviceManager.getInstance().getProfileForCurrentDevice();

        if (this.mainLooperHandler == null) {
            this.mainLooperHandler = new Handler(looper);
        }

        streamer.setClaim(claim);

        camera.setListener(cameraListener);
        cameraRenderer.setCamera(camera, deviceProfile.isHorizontallyFlipped());
        camera.rxBindings(faceDetector.getPublishSubject(), lightingDetector.getShouldExposureUnlockPublishSubject());
        rxBindings();
    }

    /**
     * Creates five subscriptions, all observed on the main thread: face states, lighting states,
     * inversion states, camera lux and streamer states. Each updates a cached field and may call
     * performAction or update the view.
     */
    private void rxBindings() {
        long presenterDebounceMs = lightingDetector.getParameters().getPresenterDebounce();
        Observable<JalleLorFaceDetector.FaceDetectionStates> faceSub = faceDetector.getPublishSubject();
        // With a positive debounce, only the latest face state in each period is delivered. For
        // example, 200 ms allows at most five updates per second and drops the states in between.
        if (presenterDebounceMs > 0)
            faceSub = faceSub.sample(presenterDebounceMs, TimeUnit.MILLISECONDS);
        disposables.add(faceSub
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JalleLorFaceDetector.FaceDetectionStates>() {
                               @Override
                               public void accept(JalleLorFaceDetector.FaceDetectionStates faceState) throws Exception {
                                   faceDetectorState = faceState;
                                   // The capture check runs on every face event, even while
                                   // flashing or finishing, before the UI early returns below.
                                   performAction(CaptureState.CHECKING_CAPTURE_VARIABLES); //check for state changes only
                                   captureActivity.setDebugTextViewText(faceDetectorState + "\n" + lightingDetectorState);

                                   //leave the UI alone while flashing or finishing
                                   if ((currentState == CaptureState.FLASHING) || (currentState == CaptureState.FINISHING)) {
                                       return;
                                   }

                                   // lighting messages take priority over face messages:
                                   if (lightingDetectorState == LightingDetector.LightingDetectorStates.TOO_BACKLIT || ((faceDetector.getCachedNormalizedFaceSize() > lightingDetector.getParameters().getWarnTooBrightThreshhold()) && lightingDetectorState == LightingDetector.LightingDetectorStates.TOO_BRIGHT) || lightingDetectorState == LightingDetector.LightingDetectorStates.OVERBRIGHT) {
                                       return;
                                   }

                                   switch (faceState) {
                                       case VALID_FACE:
                                           // The ready colour and start prompt appear only once
                                           // capture can start. Before that, a valid face shows
                                           // not-ready if the stream has started, and connecting
                                           // otherwise.
                                           if (currentState == CaptureState.CAN_START_CAPTURE) {

                                               captureActivity.setOvalColor(config.getReadyOvalColor());
                                               if (shouldAutoStart) {
                                                   captureActivity.setFaceMessage(R.string.jallelor__prompt_beginning_in);
                                               } else {
                                                   captureActivity.setFaceMessage(R.string.jallelor__prompt_tap_to_begin);
                                               }
                                           } else if (streamerState == Streamer.StreamerState.STARTED) {
                                               captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           } else {
                                               captureActivity.setFaceMessage(R.string.jallelor__prompt_connecting);
                                               captureActivity.setOvalColor(config.getConnectingOvalColor());
                                           }
                                           break;
                                       case TOO_MANY_FACES:
                                           captureActivity.setFaceMessage(R.string.jallelor__too_many_faces);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       case TOO_ROTATED:
                                           captureActivity.setFaceMessage(R.string.jallelor__face_camera);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       case SMALL_FACE:
                                           captureActivity.setFaceMessage(R.string.jallelor__prompt_move_closer);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       case NOT_OPERATIONAL:
                                           captureActivity.setFaceMessage(R.string.jallelor__starting_detector);
                                           captureActivity.setOvalColor(config.getConnectingOvalColor());
                                           break;
                                       case TOO_CLOSE:
                                           captureActivity.setFaceMessage(R.string.jallelor__too_close);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       case EYES_CLOSED:
                                           captureActivity.setFaceMessage(R.string.jallelor__open_your_eyes);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       default:
                                           // Generic case handling lighting quality:
                                           if (lightingDetectorState == LightingDetector.LightingDetectorStates.GOOD || lightingDetectorState == LightingDetector.LightingDetectorStates.MEDIUM) {
                                               captureActivity.setFaceMessage(R.string.jallelor__prompt_hold_still);
                                               captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           }
                                           break;
                                   }
                               }
                           }
                ));

        disposables.add(lightingDetector.getPublishSubject()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LightingDetector.LightingDetectorStates>() {
                               @Override
                               public void accept(final LightingDetector.LightingDetectorStates lightingState) throws Exception {
                                   // States not listed in the switch, such as NONE, change no UI
                                   // but are still stored and re-checked below.
                                   lightingDetectorState = lightingState;
                                   switch (lightingState) {
                                       case GOOD:
                                           captureActivity.setLightingIndicatorImage(R.mipmap.jallelor__sun_green);
                                           break;
                                       case MEDIUM:
                                           captureActivity.setLightingIndicatorImage(R.mipmap.jallelor__sun_yellow);
                                           break;
                                       case OVERBRIGHT:
                                           captureActivity.setFaceMessage(R.string.jallelor__prompt_too_bright);
                                           captureActivity.setLightingIndicatorImage(R.mipmap.jallelor__sun_red);
                                           captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           break;
                                       case TOO_BACKLIT:
                                           captureActivity.setFaceMessage(R.string.jallelor__prompt_too_backlit_short);
                                           captureActivity.setLightingIndicatorImage(R.mipmap.jallelor__backlit);
                                           break;
                                       case TOO_BRIGHT:
                                           //only show this message if the face is also detected too large:
                                           if (faceDetector.getCachedNormalizedFaceSize() > lightingDetector.getParameters().getWarnTooBrightThreshhold()) {
                                               captureActivity.setFaceMessage(R.string.jallelor__prompt_too_bright);
                                               captureActivity.setLightingIndicatorImage(R.mipmap.jallelor__sun_red);
                                               captureActivity.setOvalColor(config.getNotReadyOvalColor());
                                           }
                                           break;
                                   }

                                   //check lighting can capture
                                   performAction(CaptureState.CHECKING_CAPTURE_VARIABLES);

                                   //send latest lux value for capture variables:
                                   camera.setSensorLux(sensorManager.getCachedSensorLux());
                               }
                           }
                ));


        disposables.add(sensorManager.getPublishSubject()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SensorManager.InversionState>() {
                               @Override
                               public void accept(final SensorManager.InversionState inversionState) throws Exception {
                                   CapturePresenter.this.inversionState = inversionState;
                                   // Both inverted variants invert the renderer. Only
                                   // INVERTED_GRAY_FLASH also affects flash colours, which
                                   // captureNextFrame handles.
                                   switch (inversionState) {
                                       case INVERTED_GRAY_FLASH:
                                       case INVERTED:
                                           cameraRenderer.setInvert(true);
                                           break;
                                       case NORMAL:
                                           cameraRenderer.setInvert(false);
                                           break;
                                   }
                               }
                           }
                ));

        disposables.add(camera.getCameraLuxPublishSubject()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double aDouble) throws Exception {
                        // Only the arrival of the event matters here, so the flag is set and the
                        // next onPostExecute does the send.
                        sendCluxAfterNextFrame = true; //capture variables are sent after the next analysed frame
                    }
                })
        );

        disposables.add(streamer.getPublishSubject()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Streamer.StreamerState>() {
                               @Override
                               public void accept(final Streamer.StreamerState newStreamerState) throws Exception {
                                   streamerState = newStreamerState;
                                   switch (streamerState) {
                                       // A streamer error ends the session with the streamer's
                                       // last exception, which also invalidates the claim if it is
                                       // authenticated.
                                       case ERROR:
                                           finish(false, null, null, streamer.getLastException());
                                           break;
                                       case STARTED:
                                           // Once connected, the slow-network message is
                                           // cancelled. The privacy policy is shown if the claim
                                           // has a URL, and the instructions otherwise.
                                           if (slowNetworkTimer != null && !slowNetworkTimer.isDisposed()) {
                                               slowNetworkTimer.dispose();
                                               slowNetworkTimer = null;
                                           }

                                           if (streamer.getClaim().getPrivacyPolicyUrl() != null) {
                                               performAction(CaptureState.SHOWING_PRIVACY_POLICY);
                                           } else {
                                               performAction(CaptureState.SHOWING_INSTRUCTIONS);
                                           }

                                           // The lighting detector is retuned with the claim's
                                           // parameters, including the face-too-large and
                                           // too-bright warning thresholds used above.
                                           lightingDetector.updateParameters(streamer.getClaim().getK(), streamer.getClaim().getN(), streamer.getClaim().getAlpha(),
                                                   streamer.getClaim().getB(), streamer.getClaim().getFaceTooLargeThreshhold(), streamer.getClaim().getWarnTooBrightThreshhold());

                                           // download logo if associated with the claim:
                                           if (streamer.getClaim().getLogoUrl() != null && !streamer.getClaim().getLogoUrl().isEmpty()) {
                                               //download logo image:
                                               apiClient.getHttpCLient().get(streamer.getClaim().getLogoUrl(), new InputStreamResponseHandler() {
                                                   @Override
                                                   public void onSuccess(InputStream inputStream) {
                                                       Log.d(TAG, "Downloaded image OK!");
                                                       DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
                                                       final Bitmap bmp = BitmapFactory.decodeStream(inputStream);

                                                       //some sizes to resize to:
                                                       int baseSize = (int) ((100 * (int) (displayMetrics.densityDpi / 160)));
                                                       int w, h;

                                                       // The longer side is set to the base size and the
                                                       // aspect ratio is kept. For example, a 600x300 logo
                                                       // with a 300 px base gives aspect 2.0, w 300 and h
                                                       // 150, so both scale factors are 0.5.
                                                       float aspectRatio = (float) bmp.getWidth() / (float) bmp.getHeight();
                                                       if (aspectRatio > 1f) {
                                                           w = baseSize;
                                                           h = (int) (w / aspectRatio);

                                                       } else {
                                                           h = baseSize;
                                                           w = (int) (h * aspectRatio);
                                                       }

                                                       float scaleWidth = ((float) w) / ((float) bmp.getWidth());
                                                       float scaleHeight = ((float) h) / ((float) bmp.getHeight());

                                                       Matrix matrix = new Matrix();
                                                       matrix.postScale(scaleWidth, scaleHeight);

                                                       final Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                                                       // The view update goes through the handler and is
                                                       // skipped if finish has already cleared
                                                       // captureActivity.
                                                       mainLooperHandler.post(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               if (captureActivity != null) {
                                                                   captureActivity.setLogoImage(resizedBitmap);
                                                               }
                                                           }
                                                       });
                                                   }

                                                   @Override
                                                   public void onError(Exception e) {
                                                       Log.e(TAG, "Failed to download logo: " + e.getLocalizedMessage());
                                                   }
                                               });
                                           } else {
                                               captureActivity.setLogoImage(null);
                                           }

                                           //show the claim's message, if any:
                                           if (streamer.getClaim().getMessage() != null) {
                                               captureActivity.setMessage(streamer.getClaim().getMessage());
                                           }

                                           captureActivity.setNetworkStatus(R.string.jallelor__connected);
                                           break;
                                       case STREAMING_VIDEO:
                                           // Streaming progress is shown only after flashing has
                                           // ended, when the view shows the progress bar instead
                                           // of the oval.
                                           if (currentState == CaptureState.FINISHING) {
                                               captureActivity.setStreamingStatus(streamer.getLastMessage(), streamer.getProgress());
                                           }
                                           break;
                                       case RESULT_RECEIVED:
                                           Log.e(TAG, "[Streamer] Finished!");
                                           captureActivity.setStreamingStatus(R.string.jallelor__streamer_finished, 100);

                                           // optString returns an empty string for a missing
                                           // "result", so the comparison is safe. Only an exact
                                           // "Passed" counts as success. Missing "reason" or
                                           // "feedback_code" values become null.
                                           String resultString = streamer.getResult().optString("result");
                                           String reason = streamer.getResult().optString("reason", null);
                                           String failureCode = streamer.getResult().optString("feedback_code", null); //<- Snake case from server
                                           if (resultString.equals("Passed")) {
                                               finish(true, null, null, null);
                                           } else {
                                               finish(false, reason, failureCode, null);
                                           }
                                           break;
                                   }
                               }
                           }
                ));
    }

    @Override
    public void performAction(CaptureState action) {
        getPublishSubject().onNext(action);

        switch (currentState) {
            case CANNOT_START_CAPTURE:
                switch (action) {
                    case CAN_START_CAPTURE:
                        currentState = CaptureState.CAN_START_CAPTURE;

                        if (shouldAutoStart) {
                            // Only one countdown runs at a time. The interval first ticks after
                            // 100 ms and then every 1000 ms, so ticks 0, 1 and 2 show 3, 2 and 1,
                            // and tick 3 gives 0 and starts FLASHING, about 3.1 s after capture
                            // became possible.
                            if (autostartTimer == null) {
                                autostartTimer = Observable.interval(100, 1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long done) throws Exception {
                                                long doneSeconds = 3 - done;
                                                if (doneSeconds == 0) {
                                                    // FLASHING is handled only while the state is still
                                                    // CAN_START_CAPTURE, and dropping out of that state
                                                    // disposes this timer first.
                                                    performAction(CaptureState.FLASHING);
                                                    if (autostartTimer != null) {
                                                        autostartTimer.dispose();
                                                        autostartTimer = null;
                                                    }
                                                } else {
                                                    captureActivity.showCountdownTimer();
                                                    captureActivity.setOvalColor(config.getReadyOvalColor());
                                                    captureActivity.setCountdownText("" + doneSeconds);
                                                }
                                            }
                                        });
                            }
                        }
                        break;
                    case CHECKING_CAPTURE_VARIABLES:
                        if (canProceedToCapture()) {
                            performAction(CaptureState.CAN_START_CAPTURE);
                        } else {
                            performAction(CaptureState.CANNOT_START_CAPTURE);
                        }
                        break;
                    case SHOWING_INSTRUCTIONS:
                        currentState = CaptureState.SHOWING_INSTRUCTIONS;
                        captureActivity.showInstructionsDialog();
                        break;
                    case SHOWING_PRIVACY_POLICY:
                        currentState = CaptureState.SHOWING_PRIVACY_POLICY;
                        captureActivity.displayPrivacyPolicy(streamer.getClaim().getPrivacyPolicyUrl(), streamer.getClaim().getPrivacyPolicyVersion());
                        break;
                    case CANNOT_START_CAPTURE:
                        currentState = CaptureState.CANNOT_START_CAPTURE;
                        break;
                    default:
                        // Actions that match the current state are ignored quietly, and any other
                        // unexpected action is logged.
                        if (currentState != action) {
                            Log.e(TAG, "unhandled state machine change: " + currentState + " to " + action);
                        }
                }
                break;

            case CAN_START_CAPTURE:
                switch (action) {
                    case CHECKING_CAPTURE_VARIABLES:
                        // A repeated check that still passes re-enters CAN_START_CAPTURE, which is
                        // a no-op below. A failing check drops to CANNOT_START_CAPTURE and stops
                        // the countdown.
                        if (canProceedToCapture()) {
                            performAction(CaptureState.CAN_START_CAPTURE);
                        } else {
                            performAction(CaptureState.CANNOT_START_CAPTURE);
                        }
                        break;
                    case FLASHING:
                        // Starting the flash stops the sensor manager and the countdown, switches
                        // the view to its scanning layout and starts renderer flashing.
                        // captureNextFrame then sets the first flash colour and posts a delayed
                        // capture trigger.
                        sensorManager.stop();
                        currentState = CaptureState.FLASHING;
                        if (autostartTimer != null) {
                            autostartTimer.dispose();
                            autostartTimer = null;
                        }

                        captureActivity.setOvalColor(ContextCompat.getColor(applicationContext, R.color.jallelor__white));
                        captureActivity.setHideOvalSurround(true);
                        captureActivity.setFaceMessage(R.string.jallelor__scanning);
                        captureActivity.setNetworkStatus(R.string.jallelor__empty_string);
                        captureActivity.setMessageHidden(true);
                        captureActivity.setBacklightErrorMessage(R.string.jallelor__empty_string);
                        captureActivity.hideLightingIndicatorImage();
                        captureActivity.hideCountdownTimer();
                        captureActivity.onFlashingStarted();
                        cameraRenderer.startFlashing();
                        captureNextFrame();
                        try {
                            // The capture variables are sent once more as flashing starts. A
                            // failure here is only printed and does not stop the capture.
                            JSONObject captureVariables = lightingDetector.getCaptureVariables();
                            captureVariables.put("slux", sensorManager.getCachedSensorLux());
                            captureVariables.put("nface", faceDetector.getCachedNormalizedFaceSize());
                            streamer.sendLuxData(captureVariables);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Frames queued before the streamer could send are flushed here,
                        // synchronously, before the delayed trigger posted by captureNextFrame can
                        // run. Exposure is then locked for the rest of the flash.
                        sendEnqueuedEncodedFrames();

                        camera.setExposureLock(true);
                        break;
                    case CAN_START_CAPTURE:
                        break;
                    case CANNOT_START_CAPTURE:
                        currentState = CaptureState.CANNOT_START_CAPTURE;
                        captureActivity.hideCountdownTimer();

                        //stop the countdown timer:
                        if (autostartTimer != null) {
                            autostartTimer.dispose();
                            autostartTimer = null;
                        }
                        break;
                    case SHOWING_PRIVACY_POLICY:
                        currentState = CaptureState.SHOWING_PRIVACY_POLICY;
                        captureActivity.displayPrivacyPolicy(streamer.getClaim().getPrivacyPolicyUrl(), streamer.getClaim().getPrivacyPolicyVersion());
                        break;
                    case SHOWING_INSTRUCTIONS:
                        currentState = CaptureState.SHOWING_INSTRUCTIONS;
                        captureActivity.showInstructionsDialog();
                        break;
                    default:
                        if (currentState != action) {
                            Log.e(TAG, "unhandled state machine change: " + currentState + " to " + action);
                        }
                }
                break;

            case SHOWING_PRIVACY_POLICY:
            case SHOWING_INSTRUCTIONS:
                // While a dialog is shown, only another dialog or CANNOT_START_CAPTURE changes the
                // state. Capture checks and other actions are ignored without logging.
                switch (action) {
                    case SHOWING_PRIVACY_POLICY:
                        currentState = CaptureState.SHOWING_PRIVACY_POLICY;
                        captureActivity.displayPrivacyPolicy(streamer.getClaim().getPrivacyPolicyUrl(), streamer.getClaim().getPrivacyPolicyVersion());
                        break;
                    case SHOWING_INSTRUCTIONS:
                        currentState = CaptureState.SHOWING_INSTRUCTIONS;
                        captureActivity.showInstructionsDialog();
                        break;
                    case CANNOT_START_CAPTURE:
                        currentState = CaptureState.CANNOT_START_CAPTURE;
                        break;
                }
                break;

            case FLASHING:
                // Flashing is left only through FINISHING, which captureNextFrame requests after
                // the last flash-code character.
                switch (action) {
                    case FINISHING:
                        currentState = CaptureState.FINISHING;
                        captureActivity.onFlashingCompleted();
                        captureActivity.setOvalHidden(true);
                        captureActivity.setProgressHidden(false);
                        captureActivity.setFaceMessage(R.string.jallelor__empty_string);
                        break;
                    case SHOWING_PRIVACY_POLICY:
                    case SHOWING_INSTRUCTIONS:
                    default:
                        // other actions are ignored while flashing
                }
                break;

            case FINISHING:
                // FINISHING is final, and every action is ignored.
                switch (action) {
                    case SHOWING_PRIVACY_POLICY:
                    case SHOWING_INSTRUCTIONS:
                    default:
                        // all actions are ignored while finishing
                }
                break;

            case CHECKING_CAPTURE_VARIABLES:
                Log.e(TAG, "state change during CHECKING_CAPTURE_VARIABLES: " + action);
                break;

            default:
                Log.e(TAG, "unhandled state detected: " + action);
        }
    }

    /**
     * Capture may start only when all of these hold: the camera is not taking a picture, exposure
     * is locked, and the lighting, face and streamer states are each in that component's truthy
     * list.
     */
    boolean canProceedToCapture() {
        return !camera.isTakingPicture()
                && camera.isExposureLocked()
                && Arrays.asList(lightingDetector.getTruthyState()).contains(lightingDetectorState)
                && Arrays.asList(faceDetector.getTruthyState()).contains(faceDetectorState)
                && Arrays.asList(streamer.getTruthyState()).contains(streamerState);
    }

    @Override
    public PublishSubject<CaptureState> getPublishSubject() {
        return publishSubject;
    }

    @Override
    public EnumSet<CaptureState> getAvailableActions() {
        return EnumSet.allOf(CaptureState.class); //all actions are available at any time
    }

    @Override
    public CaptureState[] getTruthyState() {
        // For this shard, only CAN_START_CAPTURE counts as a passing state.
        return new CaptureState[]{CaptureState.CAN_START_CAPTURE};
    }

    /**
     * Read when CAN_START_CAPTURE is entered and when a valid face prompt is shown, so it should
     * be set before those points.
     */
    void setShouldAutoStart(boolean autoStart) {
        shouldAutoStart = autoStart;
    }

    /**
     * Starts the encoder and the slow-network timer. If the claim has no encrypted token, one is
     * fetched and the claim is initialized from the response. startClaim then connects the
     * streamer, whose STARTED event drives the rest of the setup.
     */
    private void finalizeSetup() {
        //Start encoder!
        encoder.start();

        slowNetworkTimer = Observable.timer(8000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long done) throws Exception {
                        captureActivity.setNetworkStatus(R.string.jallelor__prompt_loading_slow);
                    }
                });

        if (streamer.getClaim().getEncryptedToken() == null) {
            //Get token:
            apiClient.getToken(streamer.getClaim(), new JsonResponseHandler() {

                @Override
                public void onSuccess(final JSONObject response) {
                    // optString returns an empty string for a missing "error", so only a non-empty
                    // error ends the session. The description is preferred and the error code is
                    // used if it is absent.
                    final String error = response.optString("error");
                    final String errorDescription = response.optString("error_description", null);
                    if ((error != null && !error.isEmpty())) {
                        finish(false, null, null, new JalleLorException(JalleLorException.Reason.NETWORK_ERROR, errorDescription != null ? errorDescription : error));
                        return;
                    }

                    streamer.getClaim().initialize(response);

                    // A response that initializes the claim without a token ends the session with
                    // a network error.
                    if (streamer.getClaim().getEncryptedToken() != null) {
                        startClaim();
                    } else {
                        // no token returned by the API call
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish(false, null, null, new JalleLorException(JalleLorException.Reason.NETWORK_ERROR, "Failed to get token. (No token returned from API call)"));
                            }
                        });
                    }
                }

                @Override
                public void onError(final Exception e) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(false, null, null, new JalleLorException(JalleLorException.Reason.NETWORK_ERROR, e.getLocalizedMessage()));
                        }
                    });
                }
            });
        } else {
            startClaim();
        }
    }

    /**
     * The teardown is posted to the handler and runs once. It stops sensors, cancels requests and
     * disconnects the streamer, then invalidates the claim only when an exception is given. Next
     * it stops and drops the encoder, destroys the renderer, releases the detector and disposes
     * subscriptions. Last it reports to the view and drops it, so later callbacks that check these
     * fields for null do nothing.
     */
    void finish(final boolean success, final String failureReason, final String feedbackCode, final JalleLorException exception) {
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                if (CapturePresenter.this.isFinishing) return;
                CapturePresenter.this.isFinishing = true;
                sensorManager.stop();
                apiClient.cancelAllRequests();
                streamer.disconnect();

                if (exception != null) {
                    invalidateClaim(exception);
                }

                encoder.cancelEncodingRunning();
                encoder.setListener(null);
                encoder = null;

                cameraRenderer.onDestroy();

                if (faceDetector != null) faceDetector.release();


                rxUnbind();

                captureActivity.finish(success, failureReason, feedbackCode, exception);
                captureActivity = null;
            }
        });
    }

    /**
     * Disposes the countdown and slow-network timers, the camera and lighting detector bindings,
     * and each subscription from rxBindings that is still active.
     */
    private void rxUnbind() {
        if (autostartTimer != null) {
            autostartTimer.dispose();
            autostartTimer = null;
        }

        if (slowNetworkTimer != null && !slowNetworkTimer.isDisposed()) {
            slowNetworkTimer.dispose();
            slowNetworkTimer = null;
        }

        if (camera != null) {
            camera.rxUnbind();
        }

        if (lightingDetector != null) {
            lightingDetector.rxUnbind();
        }

        for (Disposable d : disposables) {
            if (!d.isDisposed()) {
                d.dispose();
            }
        }
    }

    /**
     * A connection failure ends the session. A successful connect is followed by streamer state
     * events, handled in rxBindings.
     */
    private void startClaim() {
        try {
            streamer.connect();
        } catch (JalleLorException e) {
            finish(false, null, null, e);
        }
    }

    void invalidateClaim(JalleLorException e) {
        // The claim is invalidated only when it has both a base URL and an encrypted token,
        // sending the exception reason's name.
        if (streamer.getClaim().getBaseURL() != null && streamer.getClaim().getEncryptedToken() != null) { //Do we have an authenticated claim yet?
            String reason = e.getReason().toString();
            apiClient.invalidateClaim(streamer.getClaim(), reason);
        } else {
            Log.d(TAG, "Cannot invalidate claim (as claim has not been setup yet)");
        }
    }

    /**
     * Sends queued frames oldest first and removes each one after its attempt, whether it
     * succeeded or not. A send failure posts finish but the loop still tries the rest.
     */
    private void sendEnqueuedEncodedFrames() {
        for (Iterator<byte[]> iterator = encodedFramesQueue.iterator(); iterator.hasNext(); ) {
            byte[] frame = iterator.next();
            try {
                Log.d(TAG, "Sending enqueued frame...");


                streamer.sendVideoData(frame);
            } catch (JalleLorException e) {
                finish(false, null, null, e);
            }
            iterator.remove();
        }
    }

    /**
     * Opens the view's parameter dialog with the lighting detector's current parameters.
     */
    public void paramsButtonClicked() {
        captureActivity.showParamsDialog(lightingDetector.getParameters());
    }

    @Override
    public String toString() {
        return String.format("%s\n" + "%s\n" + "%s\n" + "%s\n" + "%s\n" + "%s",
                "TODO",
                "TODO: imageProcessor.getFaceDetector() != null ? imageProcessor.getFaceDetector().getFacesSmoother().toString() : '',",
                String.format("Canny @ %.2f fps", cannyFpsCounter.getAverageFps()),
                String.format("Face @ %.2f fps", faceFpsCounter.getAverageFps()),
                "TODO: (imageProcessor.getFaceDetector() != null && imageProcessor.getFaceDetector().getFaceType() != Face.Type.SMALL) ? '** FACE **' : ''",
                String.format("Last C.lux in %d ms", camera.getLastCameraLuxCaptureDuration()));
    }

    /**
     * Each call handles one capture slot. With, say, 4 CAPTURE_DELAYS entries and a 3-character
     * flash code, frames 0–3 use character 0, 4–7 use character 1 and 8–11 use character 2. At
     * frameNumber 12, 12 / 4 = 3 reaches the code length, so capture ends after 4 × 3 frames. An
     * empty flash code ends at the first call.
     */
    private void captureNextFrame() {
        // A finished session captures nothing more: finish cleared the encoder and the view.
        if (isFinishing) return;
        final int flashingSeconds = frameNumber / Parameters.CAPTURE_DELAYS.length;
        if (flashingSeconds >= streamer.getClaim().getFlashCode().length()) {

            //stop capturing and process the ending:
            streamer.startedWaitingForStreaming();

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            sensorManager.stop();
            encoder.finish();

            cameraRenderer.stopFlashing();
            camera.setExposureLock(false);

            performAction(CaptureState.FINISHING);
            return;
        }

        // The flash colour changes only on the first frame of each group, from the current
        // flash-code character. Gray-flash inversion forces the inverted colour.
        if (frameNumber % Parameters.CAPTURE_DELAYS.length == 0) {
            Log.d(TAG, "Changed screen colour");
            char flashCode = streamer.getClaim().getFlashCode().charAt(frameNumber / Parameters.CAPTURE_DELAYS.length);

            boolean forceInversion = inversionState == SensorManager.InversionState.INVERTED_GRAY_FLASH;

            cameraRenderer.setFlashColor(Parameters.getColorResId(flashCode, forceInversion));
        }

        //capture trigger
        long frameDelay = Parameters.CAPTURE_DELAYS[frameNumber % Parameters.CAPTURE_DELAYS.length];

        mainLooperHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestedCaptures++;
            }
        }, frameDelay);
    }

    /**
     * Returns the streamer's progress as it stands.
     */
    public double getStreamerProgress() {
        return streamer.getProgress();
    }

    /**
     * The same values serve as presenter states and as requested actions.
     * CHECKING_CAPTURE_VARIABLES is used only as an action.
     */
    enum CaptureState {
        CANNOT_START_CAPTURE, SHOWING_PRIVACY_POLICY, SHOWING_INSTRUCTIONS, CHECKING_CAPTURE_VARIABLES, CAN_START_CAPTURE, FLASHING, FINISHING
    }
}
