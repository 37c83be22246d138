/*
 * Checks CaptureActivity's screen, renderer and dialogs under Robolectric, against a
 * LivenessServer shared by the class, with enrol claims started through CaptureSession. Tests
 * cover the inflated layout and secure flag, shader setup across surface and GL context loss, and
 * a shader that fails to compile. They also cover touches in a window offset from the screen top,
 * the instructions, params and privacy dialogs, and certificate pinning. Preferences are read back
 * through a fresh Preferences on the application, and each test's session is closed afterwards.
 */
package com.jallelor.sdk.presenter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.R;
import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.ui.OvalView;
import com.jallelor.sdk.ui.Shader;
import com.jallelor.sdk.ui.dialog.InstructionsDialog;
import com.jallelor.sdk.ui.dialog.ParamsDialog;

import io.reactivex.observers.TestObserver;

import java.util.Collections;
import java.util.List;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureSession.ShadowFaceDetector.class, CaptureSession.ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreenTest {

    private static LivenessServer server;
    private CaptureSession session;

    @BeforeClass
    public static void startService() throws Exception {
        server = new LivenessServer(0, CaptureSession.PROVIDER).start();
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    @After
    public void close() {
        if (session != null) session.close();
    }

    // Stores the session for close; the one-argument form uses the server's config unchanged.
    private CaptureSession start(String username, JalleLor.JalleLorConfig config) {
        session = new CaptureSession(CaptureSession.claim(JalleLor.Mode.Enrol, CaptureSession.PROVIDER, username, config));
        return session;
    }

    private CaptureSession start(String username) {
        return start(username, CaptureSession.config(server));
    }

    private static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void screenInflatesSecureWithCountdownHidden() {
        CaptureActivity a = start("ann").activity;
        assertTrue(a.findViewById(R.id.jallelor__renderer_view) instanceof CameraRenderer);
        assertTrue(a.findViewById(R.id.jallelor__ovalView) instanceof OvalView);
        assertSame(a.findViewById(R.id.jallelor__textViewFaceMessage), a.textViewFaceMessage);
        // The countdown starts invisible.
        assertEquals(View.INVISIBLE, a.textViewCountdown.getVisibility());
        // FLAG_SECURE is a single bit, so the AND with the window flags is non-zero only when it
        // is set.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void eachSurfaceAndGlContextDrawsWithTheNineShadersAndTheirUniforms() {
        CaptureSession.installDevice(true);
        CameraRenderer renderer = start("ben").openSurface().activity.cameraRenderer;
        // Held from before the context is lost; the later check of 9 would fail if the new
        // context's shaders were appended to this same list.
        List<Shader> shaders = ReflectionHelpers.getField(renderer, "shaders");
        assertEquals(9, shaders.size());
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer, "surfaceActive"));

        // The surface is destroyed and made anew on the kept GL context.
        renderer.surfaceDestroyed(renderer.getHolder());
        renderer.onSurfaceChanged(null, 720, 1280);
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer, "surfaceActive"));

        // The GL context was lost: it is created anew.
        session.openSurface();
        assertEquals(9, shaders.size());
        // After recreation, the shader at index 6 must again carry its scaleX float uniform.
        assertTrue(shaders.get(6).getFloatUniforms().containsKey("scaleX"));
    }

    /** A GL driver whose shader compiler rejects every shader. */
    @Implements(GLES20.class)
    public static class ShadowRejectingGLES20 {
        @Implementation
        protected static int glCreateShader(int type) {
            // A non-zero handle, so creating the shader looks successful and the failure only
            // shows when its status is queried.
            return 1;
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Writes 0 for every queried parameter, including the compile status, so every compile
            // is seen as failed.
            params[offset] = 0;
        }
    }

    @Test
    @Config(shadows = ShadowRejectingGLES20.class)
    public void shaderThatFailsToCompileEndsTheClaimWithAnError() {
        CaptureSession.installDevice(true);
        CaptureActivity a = start("bea").openSurface().activity;
        // The compile failure must end the claim as RESULT_ERROR with a general error.
        assertEquals(JalleLor.RESULT_ERROR, shadowOf(a).getResultCode());
        JalleLorException e = (JalleLorException) shadowOf(a).getResultIntent().getSerializableExtra(JalleLor.EXTRA_EXCEPTION);
        assertEquals(JalleLorException.Reason.GENERAL_ERROR, e.getReason());
    }

    @Test
    public void tapNearTheParamsButtonsTopInAWindowBelowTheScreenTopStartsNoFlashing() {
        CaptureActivity a = start("ned").activity;
        CapturePresenter presenter = ReflectionHelpers.getField(a, "presenter");
        // Records every CaptureState the presenter publishes; the tap must cause none.
        TestObserver<CapturePresenter.CaptureState> actions = presenter.getPublishSubject().test();
        // As in split-screen: the window starts 200 px below the top of the screen.
        ReflectionHelpers.setField(ReflectionHelpers.getField(a.paramsButton, "mAttachInfo"), "mWindowTop", 200);
        int[] inWindow = new int[2];
        a.paramsButton.getLocationInWindow(inWindow);
        // Built in screen coordinates, 5 px inside the button plus the 200 px offset.
        // offsetLocation then moves the event back by 200, so its window position lands 5 px
        // inside the button's top-left corner while its raw position stays 200 px lower.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inWindow[0] + 5, inWindow[1] + 200 + 5, 0);
        tap.offsetLocation(0, -200);
        a.dispatchTouchEvent(tap);
        // Disposed before the check, so the recorded list cannot change during the assert.
        actions.dispose();
        assertEquals(Collections.emptyList(), actions.values());
    }

    @Test
    public void presenterDescribesItself() {
        CapturePresenter presenter = ReflectionHelpers.getField(start("ola").activity, "presenter");
        // The description ends with the last C.lux timing, which reads 0 ms here because no
        // surface was opened.
        assertTrue(presenter.toString().endsWith("Last C.lux in 0 ms"));
    }

    @Test
    public void instructionsOkStartsTheChecksAndTheCheckboxSkipsThemNextTime() {
        CaptureSession.installDevice(true);
        start("cat").openSurface().runUntilInstructions();
        InstructionsDialog dialog = (InstructionsDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.jallelor__skipInstructionsCheckBox)).performClick();
        // Ticking the checkbox must store SKIP_INSTRUCTIONS at once, before OK is pressed.
        assertTrue(prefs().getBoolean(Preferences.SKIP_INSTRUCTIONS));
        String ready = session.activity.getString(R.string.jallelor__prompt_tap_to_begin);
        // The tap prompt must not show while the dialog is still up.
        assertNotEquals(ready, faceMessage());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // OK dismisses the dialog; the checks then run until the tap prompt shows.
        session.runUntil(() -> ready.equals(faceMessage()));
        assertFalse(dialog.isShowing());
        assertEquals(ready, faceMessage());
        session.close();

        // A second claim runs until the tap prompt shows or a new dialog appears, so an
        // instructions dialog shown by mistake ends the wait early and fails assertSame.
        start("dan").openSurface().runUntil(() -> ready.equals(faceMessage()) || ShadowDialog.getLatestDialog() != dialog);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(ready, faceMessage());
    }

    private String faceMessage() {
        return session.activity.textViewFaceMessage.getText().toString();
    }

    @Test
    public void paramsDialogShowsStoresAndResetsOverrides() {
        Parameters params = new Parameters(prefs());
        // Only S is overridden, and it is set before the activity starts so the dialog shows it.
        params.setOverride(Preferences.DEBUG_OVERRIDE_S, 40);
        CaptureActivity a = start("eve").activity;
        ParamsDialog dialog = openParams(a);
        // The dialog shows the value with six decimals.
        assertEquals("40.000000", ((EditText) dialog.findViewById(R.id.editTextS)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextK)).setText("0.5");
        // Saving must store the edited K, keep S, and write W's default, since W had no override.
        click(dialog.getButton(BUTTON_POSITIVE));
        assertEquals(0.5, params.getK(), 0);
        assertEquals(40, params.getS(), 0);
        assertEquals(Parameters.DEFAULT_W, prefs().getDouble(Preferences.DEBUG_OVERRIDE_W, Parameters.NO_OVERRIDE), 0);

        // The negative button must reset the overrides to NO_OVERRIDE.
        click(openParams(a).getButton(BUTTON_NEGATIVE));
        assertEquals(Parameters.NO_OVERRIDE, prefs().getDouble(Preferences.DEBUG_OVERRIDE_K, 0), 0);
        assertEquals(Parameters.NO_OVERRIDE, prefs().getDouble(Preferences.DEBUG_OVERRIDE_S, 0), 0);
    }

    /** A dialog button's listener runs from a posted message. */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ParamsDialog openParams(CaptureActivity a) {
        a.paramsButton.performClick();
        // The latest dialog is taken to be the one the button just opened.
        return (ParamsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void privacyPolicyDisagreeOnlyWarnsAgreeStoresTheVersionAndShowsInstructions() {
        CaptureActivity a = start("fay").activity;
        // Shows the policy for version v2; the idle lets the fragment transaction, which runs from
        // the main looper, complete.
        a.displayPrivacyPolicy("about:blank", "v2");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment policy = a.getFragmentManager().findFragmentByTag("privacy_policy");
        // Disagree only warns: the fragment stays added and no version is stored.
        policy.getView().findViewById(R.id.jallelor__disagreeButton).performClick();
        assertEquals(a.getString(R.string.jallelor__dialog_privacy_disagree_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(policy.isAdded());
        assertNull(prefs().getString(Preferences.PRIVACY_POLICY_VERSION));

        // Agree must store the version, remove the fragment and show the instructions.
        click(policy.getView().findViewById(R.id.jallelor__agreeButton));
        assertEquals("v2", prefs().getString(Preferences.PRIVACY_POLICY_VERSION));
        assertFalse(policy.isAdded());
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstructionsDialog);
    }

    @Test
    public void disabledPrivacyPolicyGoesStraightToInstructions() {
        CaptureActivity a = start("hal", CaptureSession.config(server).setPrivacyPolicyDisabled(true)).activity;
        // With the policy disabled, the same call adds no fragment and goes straight to the
        // instructions.
        a.displayPrivacyPolicy("about:blank", "v3");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag("privacy_policy"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstructionsDialog);
    }

    @Test
    public void certificateThatIsNotOneEndsWithSslErrorUnlessPinningIsOff() {
        // The pinned certificate file is a raw resource that is not a certificate; starting a
        // claim with it must end in an SSL error.
        JalleLor.JalleLorConfig config = CaptureSession.config(server).setCertificateFiles(new int[]{R.raw.jallelor__flasher});
        CaptureActivity a = start("gus", config).activity;
        assertEquals(JalleLor.RESULT_ERROR, shadowOf(a).getResultCode());
        JalleLorException e = (JalleLorException) shadowOf(a).getResultIntent().getSerializableExtra(JalleLor.EXTRA_EXCEPTION);
        assertEquals(JalleLorException.Reason.SSL_EXCEPTION, e.getReason());
        session.close();

        // With pinning off, the same resource is ignored and the activity keeps running.
        assertFalse(start("ivy", config.setPinningDisabled(true)).activity.isFinishing());
    }
}
