/*
 * Runs a whole notification claim against an in-process LivenessServer. It builds the claim intent
 * from a bundle holding an enrol mode, a server-issued token and a username, and runs the capture
 * session. It then expects the success message dialog, and the activity finishing once its
 * positive button is pressed.
 */
package com.jallelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.jallelor.sdk.presenter.CaptureSession;

import liveness.LivenessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shadows from CaptureSession replace the face detector and YuvImage classes for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureSession.ShadowFaceDetector.class, CaptureSession.ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationClaimTest {

    @Test
    public void notificationClaimShowsItsMessageAtTheEnd() throws Exception {
        // Started before the try so the finally block can stop it even when an assertion fails.
        LivenessServer server = new LivenessServer(0, CaptureSession.PROVIDER).start();
        try {
            CaptureSession.installDevice(true);
            Bundle bundle = new Bundle();
            bundle.putString("mode", "enrol");
            // The token comes from this server, so the claim streams to this server.
            bundle.putString("encrypted_token", server.issueToken());
            bundle.putString("ex_username", "frank");
            CaptureSession session = new CaptureSession(new JalleLor.NotificationClaim.Builder(RuntimeEnvironment.getApplication())
                    .setBundle(bundle).setJalleLorConfig(CaptureSession.config(server)).getIntent());
            session.openSurface().run();

            AlertDialog dialog = session.messageDialog();
            // The dialog's message must be the success string from the SDK's resources.
            assertEquals(session.activity.getString(R.string.jallelor__jallelor_success), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's effect is posted to the main looper, so it is idled before checking that
            // the activity finishes.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(session.activity.isFinishing());
            session.close();
        } finally {
            server.stop();
        }
    }
}
