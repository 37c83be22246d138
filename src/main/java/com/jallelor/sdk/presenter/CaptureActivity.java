/*
 * Runs the face-capture screen. onCreate reads a config parcel from the launching intent, or uses
 * defaults when there is none, then binds the layout's views, applies font, locale and window
 * settings, and builds a CapturePresenter from camera, lighting, face-detection, streaming and
 * network parts. The presenter drives the flow through the CaptureView methods here, which update
 * messages, oval color, countdown and progress, and ask for the privacy policy, instructions and
 * params dialogs. Touches, back presses, policy acceptance and the instructions button go back to
 * the presenter as CaptureState actions. The four-argument finish chooses how to end from the
 * claim's origin, and a local broadcast receiver stores incoming push tokens in preferences.
 */
package com.jallelor.sdk.presenter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.R;
import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.hardware.Encoder;
import com.jallelor.sdk.hardware.WindowManager;
import com.jallelor.sdk.model.Claim;
import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.network.ApiClient;
import com.jallelor.sdk.network.HttpClient;
import com.jallelor.sdk.ui.OvalView;
import com.jallelor.sdk.ui.PrivacyPolicyFragment;
import com.jallelor.sdk.ui.dialog.InstructionsDialog;
import com.jallelor.sdk.ui.dialog.ParamsDialog;
import com.jallelor.sdk.ui.dialog.ProgressDialog;
import com.jallelor.sdk.utils.Log;
import com.jallelor.sdk.utils.Utils;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * The activity is the presenter's view, the privacy fragment's listener and the instructions
 * dialog's listener at once, so all three call back into this one object.
 */
public final class CaptureActivity extends Activity implements PrivacyPolicyFragment.PrivacyFragmentListener, InstructionsDialog.InstructionsDialogListener, CaptureView {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    private static final String TAG_PRIVACY_POLICY = "privacy_policy";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so results for other requests are ignored.
     */
    private static final int PERMISSIONS_REQUEST = 2001;

    private CapturePresenter presenter;
    private JalleLor.JalleLorConfig config;
    private Preferences prefs;

    OvalView ovalView;
    TextView debugTextView;
    TextView optionsTextView;
    ImageView imageView;
    ImageView sunImageView;
    TextView textViewLightingMessage;
    TextView textViewNetworkMessage;
    ImageView statusIconImageView;
    Button paramsButton;
    TextView textViewStreamStatus;
    ProgressBar progressSpinner;
    ProgressBar progressBar;
    TextView textViewCountdown;
    CameraRenderer cameraRenderer;
    ImageView imageViewUploadLogo;
    TextView textViewDebug;
    TextView messageTextView;
    TextView textViewFaceMessage;

    /**
     * Holds the most recent touch event that fell outside the params button, assigned in
     * dispatchTouchEvent.
     */
    private MotionEvent tap;
    private Vibrator vibrator;
    /**
     * Stays null unless a non-empty locale override was configured; onConfigurationChanged
     * reapplies it only when set.
     */
    private Locale locale = null;

    private WindowManager windowManager;
    private Claim claim;
    private AlertDialog instructionsDialog;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the view's bounds in its window and tests the event's coordinates, which are relative
     * to the same window, against them.
     */
    private static boolean hitTest(MotionEvent e, View v) {
        int[] vLoc = new int[2];
        v.getLocationInWindow(vLoc);
        Rect vInWindow = new Rect(vLoc[0], vLoc[1], vLoc[0] + v.getWidth(), vLoc[1] + v.getHeight());
        // The float coordinates are truncated, and Rect.contains includes the left and top edges
        // but excludes the right and bottom ones. For a 100x40 view at (50,100) the rect is
        // (50,100,150,140): a touch at x=149.9 becomes 149 and hits, while x=150 misses.
        return vInWindow.contains((int) e.getX(), (int) e.getY());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library apply font attributes to views inflated
        // later; attachBaseContext runs before onCreate, so setContentView already sees the
        // wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getIntent().getBundleExtra(JalleLor.EXTRA_JALLELOR_CONFIG_BUNDLE);
        if (bundle != null) {
            config = bundle.getParcelable(JalleLor.EXTRA_JALLELOR_CONFIG);
        }

        if (config == null) {
            config = new JalleLor.JalleLorConfig();
        }

        // Sets the default font for the process before setContentView, so the inflated text views
        // pick up the configured regular font.
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(config.getRegularFont())
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        // The receiver is registered before the rest of setup and removed in onDestroy, so tokens
        // broadcast while the screen is open are saved to preferences.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(JalleLor.RECEIVE_TOKEN);
        broadcastManager.registerReceiver(pushTokenReceiver, intentFilter);

        setContentView(R.layout.jallelor__activity_capture);
        ovalView = findViewById(R.id.jallelor__ovalView);
        debugTextView = findViewById(R.id.jallelor__debugTextView);
        optionsTextView = findViewById(R.id.jallelor__optionsTextView);
        imageView = findViewById(R.id.jallelor__imageView);
        sunImageView = findViewById(R.id.jallelor__sunImageView);
        textViewLightingMessage = findViewById(R.id.jallelor__textViewLightingMessage);
        textViewNetworkMessage = findViewById(R.id.jallelor__textViewNetworkMessage);
        statusIconImageView = findViewById(R.id.jallelor__statusIconImageView);
        paramsButton = findViewById(R.id.jallelor__paramsButton);
        textViewStreamStatus = findViewById(R.id.jallelor__textViewStreamStatus);
        progressSpinner = findViewById(R.id.jallelor__progressSpinner);
        progressBar = findViewById(R.id.jallelor__progressBar);
        textViewCountdown = findViewById(R.id.jallelor__textViewCountdown);
        cameraRenderer = findViewById(R.id.jallelor__renderer_view);
        imageViewUploadLogo = findViewById(R.id.jallelor__imageViewUploadLogo);
        textViewDebug = findViewById(R.id.jallelor__textViewDebug);

        // Both debug views start hidden; showDebugText and setDebugTextViewText change only their
        // text, not their visibility.
        debugTextView.setVisibility(View.INVISIBLE);
        textViewDebug.setVisibility(View.INVISIBLE);

        // Instead of moving views, the two fields swap which layout view they point to, and then
        // the text sizes are swapped so each text keeps its own size. If the message slot is 14px
        // and the face-message slot 20px, face text now shows in the message slot at 20px and
        // message text in the face slot at 14px.
        if (config.getSwapMessagePosition()) {
            textViewFaceMessage = findViewById(R.id.jallelor__messageTextView);
            messageTextView = findViewById(R.id.jallelor__textViewFaceMessage);
            final float faceMessageTextSize = textViewFaceMessage.getTextSize();
            textViewFaceMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextView.getTextSize());
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, faceMessageTextSize);
        } else {
            messageTextView = findViewById(R.id.jallelor__messageTextView);
            textViewFaceMessage = findViewById(R.id.jallelor__textViewFaceMessage);
        }

        // Clicks go straight to the presenter; the button starts invisible, and dispatchTouchEvent
        // leaves its area out of the tap-to-flash handling.
        paramsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.paramsButtonClicked();
            }
        });
        paramsButton.setVisibility(View.INVISIBLE);

        prefs = new Preferences(this);
        windowManager = new WindowManager(getWindow());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The claim is built from the launching intent; finish relies on it being non-null to pick
        // an exit path.
        claim = new Claim(getIntent());

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays unless the
        // config enables screenshots.
        if(!config.getEnableScreenshots()) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }

        claim.setBaseURL(config.getBaseURL());
        final String token = getIntent().getStringExtra(JalleLor.EXTRA_PUSH_TOKEN);
        // A missing or empty token leaves any token already stored in preferences unchanged.
        if (token != null && !token.isEmpty()) {
            Log.d(TAG, "found push token during create");
            prefs.setString(Preferences.DEVICE_TOKEN, token);
        }

        if (config.getLocaleOverride() != null && config.getLocaleOverride().length() > 0) {
            // Locale.setDefault also changes the default locale for the whole process, not only
            // for this screen.
            final Configuration configuration = getBaseContext().getResources().getConfiguration();
            // The whole override string is passed to the Locale constructor as the language.
            locale = new Locale(config.getLocaleOverride());
            Locale.setDefault(locale);
            configuration.locale = locale;
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        }

        // If initPresenter catches a JalleLorException it calls finish and leaves presenter null,
        // but the rest of onCreate still runs.
        initPresenter();
        configureView();

        imageViewUploadLogo.setBackgroundColor(config.getBackgroundTint());
        textViewStreamStatus.setTextColor(config.getTextTint());

        // Both the spinner and the bar are tinted because setProgressHidden shows one or the other
        // depending on config.
        progressSpinner.getIndeterminateDrawable().setColorFilter(config.getSpinnerTint(), PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(config.getSpinnerTint(), PorterDuff.Mode.SRC_IN);

        // The oval starts in the connecting color; setOvalColor also colors the countdown text, so
        // both stay in step.
        setOvalColor(config.getConnectingOvalColor());
        CalligraphyUtils.applyFontToTextView(this, textViewCountdown, config.getBoldFont());
        CalligraphyUtils.applyFontToTextView(this, textViewFaceMessage, config.getBoldFont());
        CalligraphyUtils.applyFontToTextView(this, textViewStreamStatus, config.getBoldFont());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system configuration change would bring back the device locale, so the override is
        // written into the new configuration again whenever one was set.
        if (locale != null) {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void showParamsDialog(Parameters params) {
        new ParamsDialog(this, params).show();
    }

    /**
     * Asks only for the camera; the answer arrives in onRequestPermissionsResult under
     * PERMISSIONS_REQUEST.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA
        }, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One permission is requested, so only the first result is checked; an empty results
        // array, which the platform delivers when the request is interrupted, leaves the activity
        // running.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Camera permission granted");
            } else {
                Log.i(TAG, "Camera permission refused");
                // A refusal ends the capture through the common finish path with
                // CAMERA_PERMISSION_DENIED, which the URL origin turns into a dialog and the
                // Intent origin into RESULT_ERROR.
                finish(false, null, null, new JalleLorException(JalleLorException.Reason.CAMERA_PERMISSION_DENIED, null));
            }
        }
    }

    private void configureView() {
        // Keep-screen-on and maximum brightness stay in force during capture; onStop turns both
        // off, and onFlashingCompleted drops the brightness earlier.
        windowManager.setKeepScreenOn(true);
        windowManager.setMaxBrightness(true);

        connectLogger("Verify via " + claim.getOrigin().toString());
    }

    private void connectLogger(String title) {
        // With remote logging disabled nothing connects and no header is written; otherwise the
        // logger connects with this install's uuid and logs app, SDK and device details.
        if (!config.getEnableRemoteLogging()) {
            return;
        }
        String uuid = prefs.getUuid();

        Log.getInstance().connect("logs2.papertrailapp.com", 36060, uuid);

        Log.i(TAG, "******************************");
        Log.i(TAG, title.toUpperCase());
        Log.i(TAG, "------------------------------");
        Log.i(TAG, "App package name:" + "\t" + getPackageName());
        Log.i(TAG, "App version:" + "\t" + Utils.getAppVersion(this));
        Log.i(TAG, "SDK version:" + "\t" + "4.4.0");
        Log.i(TAG, "Device model:" + "\t" + Build.MANUFACTURER + " " + Build.MODEL);
        Log.i(TAG, "******************************");
    }

    private void initPresenter() {
        DeviceManager.getInstance().getProfileForCurrentDevice();
        Encoder encoder = new Encoder();
        Streamer streamer = new Streamer(getBaseContext(), prefs, config);
        SensorManager sensorManager = new SensorManager(this);
        try {
            // Anything in this block that throws JalleLorException ends the activity through
            // finish and leaves presenter null.
            HttpClient httpClient = new HttpClient(this, config);
            ApiClient apiClient = new ApiClient(this, httpClient, prefs);
            cameraRenderer.setStartingColors(config);

            JalleLorFaceDetector faceDetector = JalleLorFaceDetector.getJalleLorFaceDetector(getApplicationContext(), config);

            // pick the first front-facing camera
            int id = -1;
            //noinspection deprecation
            final int numberOfCameras = Camera.getNumberOfCameras();
            // Takes the lowest-numbered front-facing camera; if the device has none, id stays -1
            // and is passed to FrontCamera unchanged.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                //noinspection deprecation
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }

            FrontCamera frontCamera = FrontCamera.getFrontCamera(getApplicationContext(), id, prefs);
            // The lighting detector subscribes to the lux and exposure-lock streams published by
            // frontCamera, so the camera has to exist before the detector is built.
            LightingDetector lightingDetector = new LightingDetector(new Parameters(prefs),
                    frontCamera.getCameraLuxPublishSubject(),
                    frontCamera.getExposureLockPublishSubject());

            presenter = new CapturePresenter(this, config, getMainLooper(), this, prefs, claim, cameraRenderer, sensorManager, encoder, streamer, apiClient, frontCamera, lightingDetector, faceDetector);
            // Whether capture starts by itself is left to the presenter, driven by the config's
            // autostart flag.
            presenter.setShouldAutoStart(config.getAutostart());
        } catch (JalleLorException e) {
            finish(false, null, null, e);
        }
    }

    @Override
    public void showInstructionsDialog() {
        // When the user has chosen to skip instructions, or the config disables them, the
        // presenter moves to CANNOT_START_CAPTURE at once, the same action the dialog's positive
        // button sends.
        if (prefs.getBoolean(Preferences.SKIP_INSTRUCTIONS) || config.getInstructionsDialogDisabled()) {
            presenter.performAction(CapturePresenter.CaptureState.CANNOT_START_CAPTURE);
        } else {
            instructionsDialog = new InstructionsDialog(this, prefs, this);
            instructionsDialog.show();
        }
    }


    // Activity override
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "*** onStop() ***");
        // Window settings are restored and open dialogs dismissed before the presenter is told to
        // finish.
        windowManager.setMaxBrightness(false);
        windowManager.setKeepScreenOn(false);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (instructionsDialog != null) {
            instructionsDialog.dismiss();
        }

        // onStop runs whenever the activity stops being visible, and each such stop is reported to
        // the presenter as USER_PRESSED_HOME.
        JalleLorException exception = new JalleLorException(JalleLorException.Reason.USER_PRESSED_HOME, "App sent to background");
        // presenter is null when initPresenter failed with an JalleLorException.
        if (presenter != null) {
            presenter.finish(false, null, null, exception);
        }

    }

    @Override
    public void finish(final boolean verified, String reason, String feedback, JalleLorException e) {
        Log.v(TAG, "Exiting... (Verified: " + verified + ", Reason: " + reason + ", Error: " + e + ")");
        // A null claim means the exit came before the claim was built, so the activity just closes
        // with no result.
        if (claim == null) {
            Log.w(TAG, "Exiting before claim had a chance to load!");
            finish();
        } else if (claim.getOrigin() == Claim.Origin.URL) {

            // For claims that came from a URL, success and user cancellation close the whole task
            // with finishAffinity; any other error first shows a non-cancelable dialog whose OK
            // button does the same.
            if (e == null) {
                finishAffinity();
            } else if (e.getReason() == JalleLorException.Reason.USER_PRESSED_BACK ||
                    e.getReason() == JalleLorException.Reason.USER_PRESSED_HOME) {
                finishAffinity();

            } else {
                final String title;
                if (e.getReason() == JalleLorException.Reason.NETWORK_ERROR) {
                    title = getString(R.string.jallelor__network_problem_cant_connect);
                } else if (e.getReason() == JalleLorException.Reason.STREAMING_ERROR) {
                    // A streaming error carrying a result_timeout entry is shown as a lost
                    // connection; any other streaming error as a failure to stream video.
                    if (e.get("result_timeout") != null) {
                        title = getString(R.string.jallelor__lost_internet_link);
                    } else {
                        title = getString(R.string.jallelor__cannot_stream_video);
                    }
                } else if (e.getReason() == JalleLorException.Reason.UNSUPPORTED_DEVICE) {
                    title = getString(R.string.jallelor__device_not_supported);
                } else if (e.getReason() == JalleLorException.Reason.ALREADY_ENROLLED) {
                    title = getString(R.string.jallelor__username_already_enrolled);
                } else if (e.getReason() == JalleLorException.Reason.UNKNOWN_IDENTITY) {
                    title = getString(R.string.jallelor__unknown_identity);
                } else if (e.getReason() == JalleLorException.Reason.CAMERA_PERMISSION_DENIED) {
                    title = getString(R.string.jallelor__camera_permission_denied);
                } else if (e.getReason() == JalleLorException.Reason.SSL_EXCEPTION) {
                    title = getString(R.string.jallelor__ssl_exception);
                } else {
                    title = getString(R.string.jallelor__unknown_error);
                }

                // runOnUiThread lets this branch be reached from any thread while the dialog is
                // still built on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(CaptureActivity.this)
                                .setTitle(getString(R.string.jallelor__error))
                                .setMessage(title)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.jallelor__ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                })
                                .show();
                    }
                });
            }

        } else if (claim.getOrigin() == Claim.Origin.Intent) {
            // For claims that came from an Intent, the caller gets mode and username plus a result
            // code: an exception gives RESULT_USER_CANCELED for back or home and RESULT_ERROR
            // otherwise, verified gives RESULT_SUCCESS with the encrypted token, and anything else
            // gives RESULT_FAILURE with reason and feedback.
            Intent intent = new Intent();
            intent.putExtra(JalleLor.EXTRA_MODE, claim.getMode());
            intent.putExtra(JalleLor.EXTRA_USERNAME, claim.getUsername());
            if (e != null) {
                intent.putExtra(JalleLor.EXTRA_EXCEPTION, e);
                if (e.getReason() == JalleLorException.Reason.USER_PRESSED_BACK ||
                        e.getReason() == JalleLorException.Reason.USER_PRESSED_HOME) {
                    setResult(JalleLor.RESULT_USER_CANCELED, intent);
                } else {
                    setResult(JalleLor.RESULT_ERROR, intent);
                }
            } else if (verified) {
                intent.putExtra(JalleLor.EXTRA_ENCRYPTED_TOKEN, claim.getEncryptedToken());
                setResult(JalleLor.RESULT_SUCCESS, intent);
            } else {
                intent.putExtra(JalleLor.EXTRA_REASON, reason);
                intent.putExtra(JalleLor.EXTRA_FEEDBACK, feedback);
                setResult(JalleLor.RESULT_FAILURE, intent);
            }
            finish();

        } else if (claim.getOrigin() == Claim.Origin.GCM) {
            // not handling User Pressed Back for Push Verify

            String message = getString(R.string.jallelor__jallelor_success);
            // Message precedence for push claims is the exception's message, then reason, then the
            // success string; a back press with an exception therefore shows the exception text.
            if (reason != null) {
                message = reason;
            }

            if (e != null) {
                message = e.getLocalizedMessage();
            }
            final String finalMessage = message;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(CaptureActivity.this)
                            .setMessage(finalMessage)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.jallelor__ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishAffinity();
                                }
                            })
                            .show();

                }
            });
        } else {
            // Origins not handled above close without setting a result.
            Log.e(TAG, "-- Unhandled exit case! --");
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The renderer is paused and resumed with the activity so its rendering follows the
        // screen's visible lifecycle.
        cameraRenderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraRenderer.onPause();
    }

    // CaptureView
    @Override
    public void onFlashingStarted() {
        // A short buzz marks both the start and the end of the flashing phase.
        vibrate();
    }

    @Override
    public void onFlashingCompleted() {
        vibrate();

        // After flashing, the screen dims, the camera preview and image are hidden, and the upload
        // logo takes their place while data is sent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.setMaxBrightness(false);
                imageView.setVisibility(View.INVISIBLE);
                cameraRenderer.setVisibility(View.INVISIBLE);
                imageViewUploadLogo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void displayPrivacyPolicy(final String url, final String version) {
        // With the policy disabled the flow goes straight to SHOWING_INSTRUCTIONS, the same step
        // policyAccepted triggers after the fragment is dismissed.
        if (config.getPrivacyPolicyDisabled()) {
            presenter.performAction(CapturePresenter.CaptureState.SHOWING_INSTRUCTIONS);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
                fragment.setListener(CaptureActivity.this);

                final Bundle args = new Bundle();
                args.putString(PrivacyPolicyFragment.ARG_URL, url);
                args.putString(PrivacyPolicyFragment.ARG_VERSION, version);
                fragment.setArguments(args);
                fragment.setPreferences(prefs);

                // The fragment is added over the whole content area under a fixed tag, and
                // policyAccepted removes it again.
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment, TAG_PRIVACY_POLICY)
                        .commit();
            }
        });
    }


    private void vibrate() {
        // Vibrates for 75 milliseconds.
        vibrator.vibrate(75);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch event outside the params button, including moves and releases, asks the
        // presenter for FLASHING; the presenter decides whether that action applies in its current
        // state.
        if (!hitTest(e, paramsButton)) {
            tap = e;
            presenter.performAction(CapturePresenter.CaptureState.FLASHING);
        }

        // The event is always passed on, so views, including the params button, still receive it.
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onBackPressed() {
        JalleLorException ex = new JalleLorException(JalleLorException.Reason.USER_PRESSED_BACK, "User pressed the back button");
        // The claim is invalidated before finishing, and the exception's message doubles as the
        // reason passed to finish.
        presenter.invalidateClaim(ex);
        finish(false, ex.getLocalizedMessage(), null, ex);
    }

    private BroadcastReceiver pushTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only RECEIVE_TOKEN broadcasts are handled; the token is read from the "token" extra.
            if (intent.getAction().equals(JalleLor.RECEIVE_TOKEN)) {
                String token = intent.getStringExtra("token");
                Log.d(TAG, "pushTokenReceiver got token");
                prefs.setString(Preferences.DEVICE_TOKEN, token);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(pushTokenReceiver);
    }

    @Override
    public void policyAccepted(PrivacyPolicyFragment fragment) {
        // The fragment is removed and its listener cleared before the presenter moves on to
        // instructions, so it can no longer call back into this activity.
        getFragmentManager().beginTransaction().remove(fragment).commit();
        fragment.setListener(null);
        presenter.performAction(CapturePresenter.CaptureState.SHOWING_INSTRUCTIONS);
    }

    @Override
    public void setFaceMessage(int messageId) {
        // The text is announced only when it differs from what is already shown, so repeated
        // updates with the same message are not spoken again.
        if (!getString(messageId).equals(textViewFaceMessage.getText())) {
            textViewFaceMessage.announceForAccessibility(getString(messageId));
        }
        textViewFaceMessage.setText(messageId);
    }

    @Override
    public void setOvalColor(int color) {
        ovalView.setStrokeColor(color);
        textViewCountdown.setTextColor(color);
    }

    @Override
    public void setBacklightErrorMessage(int messageId) {
        textViewLightingMessage.setText(messageId);
    }

    @Override
    public void setLightingIndicatorImage(int resourceId) {
        sunImageView.setImageDrawable(getResources().getDrawable(resourceId));
    }

    @Override
    public void hideLightingIndicatorImage() {
        sunImageView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void setNetworkStatus(int messageId) {
        textViewNetworkMessage.setText(messageId);
    }


    @Override
    public void setStreamingStatus(int messageId, double percentageDone) {
        if (!getString(messageId).equals(textViewStreamStatus.getText())) {
            textViewStreamStatus.announceForAccessibility(getText(messageId));
        }
        textViewStreamStatus.setText(messageId);
        // percentageDone is a fraction scaled by 100 and truncated: 0.375 becomes 37.5, set as 37.
        progressBar.setProgress((int) (percentageDone * 100));
    }

    @Override
    public void setStreamingStatus(String messageText, double percentageDone) {
        if (!messageText.equals(textViewStreamStatus.getText())) {
            textViewStreamStatus.announceForAccessibility(messageText);
        }
        textViewStreamStatus.setText(messageText);
        progressBar.setProgress((int) (percentageDone * 100));
    }

    @Override
    public void setMessage(String message) {
        // When messages are disabled in config, calls are ignored entirely and the view keeps its
        // current text.
        if (!config.getMessageDisabled()) {
            if (!message.equals(messageTextView.getText())) {
                messageTextView.announceForAccessibility(message);
            }
            messageTextView.setText(message);
        }
    }

    void setDebugTextViewText(int messageId) {
        debugTextView.setText(messageId);
    }

    @Override
    public void setDebugTextViewText(String str) {
        debugTextView.setText(str);
    }

    @Override
    public void setLogoImage(Bitmap logo) {
        imageViewUploadLogo.setImageBitmap(logo);
    }

    @Override
    public void showCountdownTimer() {
        textViewCountdown.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCountdownTimer() {
        textViewCountdown.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setCountdownText(String string) {
        textViewCountdown.setText(string);
        textViewCountdown.announceForAccessibility(string);
    }

    @Override
    public void onInstructionsDialogPositiveButtonClicked() {
        presenter.performAction(CapturePresenter.CaptureState.CANNOT_START_CAPTURE);
    }

    @Override
    public void setHideOvalSurround(boolean shouldHide) {
        ovalView.setHideSurround(shouldHide);
    }

    @Override
    public void setMessageHidden(boolean hide) {
        messageTextView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // A hidden message also drops the face message's background to color 0, which is
        // transparent; a shown message gives it the translucent black backing.
        textViewFaceMessage.setBackgroundColor(hide ? 0 : getResources().getColor(R.color.jallelor__translucent_black));
    }

    @Override
    public void setProgressHidden(boolean hide) {
        textViewStreamStatus.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // The config picks which indicator this toggles; the other keeps whatever visibility it
        // already has.
        if (config.getShowIndeterminateSpinner()) {
            progressSpinner.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        } else {
            progressBar.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private ProgressDialog progressDialog;

    public void setOvalVerticalOffset(float offset) {
        ovalView.setVerticalOffset(offset);

        // Posted so it runs after layout, when the oval's rect reflects the new offset; the
        // countdown then gets margins matching the oval. With a 1000px view and the oval spanning
        // 200 to 700, the margins are 200 on top and 300 at the bottom.
        ovalView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewCountdown.getLayoutParams();
                params.setMargins(0, (int) ovalView.getRectForOval().top, 0, (int) (ovalView.getHeight() - ovalView.getRectForOval().bottom));
                textViewCountdown.setLayoutParams(params);
            }
        });

    }

    @Override
    public void setOvalHidden(boolean hide) {
        ovalView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showDebugText(String text) {
        textViewDebug.setText(text);
    }
}
