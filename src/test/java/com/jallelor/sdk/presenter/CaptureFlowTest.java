/*
 * Runs whole claims through CaptureActivity against a LivenessServer started once for the class.
 * CaptureSession plays the device, the GL thread and the user. Each test installs the device,
 * builds a claim intent carrying the server's base URL, opens the surface and runs until the
 * activity finishes. It then checks the activity's result code and result intent, and the claims
 * the server received. The face detector and YuvImage shadows come from CaptureSession; the
 * session is closed after each test so its activity is destroyed before the next one starts.
 */
package com.jallelor.sdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.R;

import java.time.Duration;
import java.util.Map;

import liveness.LivenessServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureSession.ShadowFaceDetector.class, CaptureSession.ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureFlowTest {

    private static LivenessServer server;
    private CaptureSession session;

    @BeforeClass
    public static void startService() throws Exception {
        // Started once for all tests, so received claims build up across them; lastClaim reads
        // only the newest.
        server = new LivenessServer(0, CaptureSession.PROVIDER).start();
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    @After
    public void close() {
        // session is still null if a test failed before creating one.
        if (session != null) session.close();
    }

    private Intent claim(JalleLor.Mode mode, String provider, String username) {
        return CaptureSession.claim(mode, provider, username, CaptureSession.config(server));
    }

    // Stores the session so close tears it down even when an assertion fails.
    private CaptureSession capture(Intent intent) {
        session = new CaptureSession(intent);
        session.openSurface().run();
        return session;
    }

    @Test
    public void enrolThenVerifyPassesWithThePushToken() {
        CaptureSession.installDevice(true);
        session = new CaptureSession(claim(JalleLor.Mode.Enrol, CaptureSession.PROVIDER, "alice"));
        // The push token is broadcast before the surface opens, and the enrol claim sent
        // afterwards must carry it.
        LocalBroadcastManager.getInstance(session.activity).sendBroadcast(new Intent(JalleLor.RECEIVE_TOKEN).putExtra("token", "push-1"));
        session.openSurface().run();
        assertEquals(JalleLor.RESULT_SUCCESS, shadowOf(session.activity).getResultCode());
        assertEquals("push-1", lastClaim().get("push_token"));
        // The enrol activity is destroyed before verify starts, so the two presenters do not run
        // at once.
        session.close();

        capture(claim(JalleLor.Mode.Verify, CaptureSession.PROVIDER, "alice"));
        assertEquals(JalleLor.RESULT_SUCCESS, shadowOf(session.activity).getResultCode());
        // The encrypted token handed back to the app must equal the token the verify claim sent.
        String token = shadowOf(session.activity).getResultIntent().getStringExtra(JalleLor.EXTRA_ENCRYPTED_TOKEN);
        assertEquals(token, lastClaim().get("token"));
    }

    @Test
    public void captureWithoutVideoFailsWithTheServiceReason() {
        // The encoder outputs nothing, so no video reaches the server; the reason and feedback
        // checked below are the ones the server replies with.
        CaptureSession.installDevice(false);
        capture(claim(JalleLor.Mode.Enrol, CaptureSession.PROVIDER, "bob"));
        Intent result = shadowOf(session.activity).getResultIntent();
        assertEquals(JalleLor.RESULT_FAILURE, shadowOf(session.activity).getResultCode());
        assertEquals("No video was received", result.getStringExtra(JalleLor.EXTRA_REASON));
        assertEquals("no_video", result.getStringExtra(JalleLor.EXTRA_FEEDBACK));
    }

    @Test
    public void backPressEndsAndInvalidatesTheClaim() throws InterruptedException {
        CaptureSession.installDevice(true);
        session = new CaptureSession(claim(JalleLor.Mode.Enrol, CaptureSession.PROVIDER, "carol"));
        session.openSurface().runUntilInstructions();
        // Back is pressed while the instructions are showing; the claim must end as
        // user-cancelled.
        session.activity.onBackPressed();
        assertEquals(JalleLor.RESULT_USER_CANCELED, shadowOf(session.activity).getResultCode());
        String token = (String) lastClaim().get("token");
        // The invalidation reaches the server asynchronously: polls up to 100 times at 50 ms
        // intervals, about 5 s, while the recorded reason is still empty.
        for (int i = 0; i < 100 && "".equals(server.invalidationReason(token)); i++) {
            Thread.sleep(50);
        }
        assertEquals("USER_PRESSED_BACK", server.invalidationReason(token));
    }

    @Test
    public void unknownProviderOrIdentityEndsWithError() {
        CaptureSession.installDevice(true);
        // An unknown provider must end as a network error, while a known provider with an
        // unregistered username must end as unknown identity.
        capture(claim(JalleLor.Mode.Enrol, "unknown-provider", "dave"));
        assertError(JalleLorException.Reason.NETWORK_ERROR);
        session.close();

        capture(claim(JalleLor.Mode.Verify, CaptureSession.PROVIDER, "nobody"));
        assertError(JalleLorException.Reason.UNKNOWN_IDENTITY);
    }

    @Test
    public void tokenErrorWithoutDescriptionEndsWithTheErrorCode() {
        CaptureSession.installDevice(true);
        // With a null provider, the token request fails with only an error code, and the exception
        // message must be that code.
        capture(claim(JalleLor.Mode.Enrol, null, "fern"));
        assertError(JalleLorException.Reason.NETWORK_ERROR);
        assertEquals("invalid_request", ((Exception) shadowOf(session.activity).getResultIntent().getSerializableExtra(JalleLor.EXTRA_EXCEPTION)).getMessage());
    }

    @Test
    public void streamerErrorDuringFlashingLetsTheFramesOnTheirWayEndQuietly() {
        CaptureSession.installDevice(true);
        session = new CaptureSession(CaptureSession.claim(JalleLor.Mode.Enrol, CaptureSession.PROVIDER, "gil",
                CaptureSession.config(server).setInstructionsDialogDisabled(true)));
        String ready = session.activity.getString(R.string.jallelor__prompt_tap_to_begin);
        // With the instructions dialog disabled, frames run until the tap prompt shows; the tap
        // then starts flashing.
        session.openSurface().runUntil(() -> ready.equals(session.activity.textViewFaceMessage.getText().toString()));
        session.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        CapturePresenter presenter = ReflectionHelpers.getField(session.activity, "presenter");
        // The presenter is ended with a streaming error while flashing is under way.
        presenter.finish(false, null, null, new JalleLorException(JalleLorException.Reason.STREAMING_ERROR, "Connection lost"));
        FrontCamera.Listener camera = ReflectionHelpers.getField(presenter, "cameraListener");
        // Frames keep arriving after the finish, 30 of them with 200 ms of looper time each, about
        // 6 s; the result must stay the streaming error.
        for (int i = 0; i < 30; i++) {
            camera.onFrame(null, new byte[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertError(JalleLorException.Reason.STREAMING_ERROR);
    }

    @Test
    public void uriClaimUsesItsTokenAndClosesTheTask() {
        CaptureSession.installDevice(true);
        String token = server.issueToken();
        // A URI claim carrying a token issued by the server in advance; the claim sent must use
        // that same token.
        capture(new JalleLor.UriClaim.Builder(RuntimeEnvironment.getApplication())
                .setUri(Uri.parse("jallelor://enrol?token=" + token + "&username=erin"))
                .setJalleLorConfig(CaptureSession.config(server)).getIntent());
        assertEquals(token, lastClaim().get("token"));
        // The activity finishes with RESULT_CANCELED rather than a success code.
        assertTrue(session.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(session.activity).getResultCode());
    }

    // The result code must be RESULT_ERROR and the exception extra must be a JalleLorException
    // with the given reason.
    private void assertError(JalleLorException.Reason reason) {
        assertEquals(JalleLor.RESULT_ERROR, shadowOf(session.activity).getResultCode());
        Intent result = shadowOf(session.activity).getResultIntent();
        assertEquals(reason, ((JalleLorException) result.getSerializableExtra(JalleLor.EXTRA_EXCEPTION)).getReason());
    }

    // The newest claim, since the server keeps every claim for as long as the class runs.
    private static Map<String, Object> lastClaim() {
        return server.receivedClaims().get(server.receivedClaims().size() - 1);
    }
}
