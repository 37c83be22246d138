package com.jallelor.sdk.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.R;
import com.jallelor.sdk.ui.dialog.InstructionsDialog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import liveness.LivenessServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test harness: starts CaptureActivity under Robolectric, which stands in for the device (a front
 * camera, an AVC encoder, a face detector that sees one upright face), and plays the GL thread's
 * and the user's parts until the session ends.
 */
public class CaptureSession {

    public static final String PROVIDER = "test-provider";
    private static final String ENCODER = "test.avc.encoder";
    /** One 640x480 NV21 preview frame: grey, its brightness rising from left to right. */
    private static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    static {
        for (int i = 0; i < FRAME.length; i++) {
            FRAME[i] = (byte) (i < 640 * 480 ? 40 + (i % 640) / 4 : 128);
        }
    }

    public final ActivityController<CaptureActivity> controller;
    public final CaptureActivity activity;

    /** Reports one upright face, its eyes 0.3 of the frame's width apart, in the middle. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        @RealObject
        private FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(face, "mConfidence", 0.9f);
            ReflectionHelpers.setField(face, "mMidPointX", bitmap.getWidth() / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", bitmap.getHeight() / 2f);
            ReflectionHelpers.setField(face, "mEyesDist", bitmap.getWidth() * 0.3f);
            faces[0] = face;
            return 1;
        }
    }

    /** Robolectric's YuvImage writes no JPEG: this one writes the frame's luma as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            grey.getRaster().setDataElements(0, 0, image.getWidth(), image.getHeight(), image.getYuvData());
            return ImageIO.write(grey, "jpeg", stream);
        }
    }

    /**
     * A front camera, camera permission and an AVC encoder; without video the encoder outputs
     * nothing.
     */
    public static void installDevice(final boolean encodesVideo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build())
                .build());
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(FRAME.length, 1024, (in, out) -> {
            while (encodesVideo && in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
            }
        }));
    }

    /** A native claim intent, built as the SDK's users build it. */
    public static Intent claim(JalleLor.Mode mode, String provider, String username, JalleLor.JalleLorConfig config) {
        return new JalleLor.NativeClaim.Builder(RuntimeEnvironment.getApplication()).setMode(mode)
                .setServiceProvider(provider).setUsername(username).setJalleLorConfig(config).getIntent();
    }

    public static JalleLor.JalleLorConfig config(LivenessServer server) {
        return new JalleLor.JalleLorConfig().setBaseURL(server.getBaseURL());
    }

    public CaptureSession(Intent intent) {
        controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The GL thread's part: the surface is created and sized, which opens the camera. */
    public CaptureSession openSurface() {
        activity.cameraRenderer.onSurfaceCreated(null, null);
        activity.cameraRenderer.onSurfaceChanged(null, 720, 1280);
        return this;
    }

    /**
     * Feeds preview frames and runs the main looper until the activity finishes or shows a
     * message dialog; OKs the instructions and taps once the screen asks for it.
     */
    public void run() {
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && messageDialog() == null && System.currentTimeMillis() < end) {
            step();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof InstructionsDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            if (activity.getString(R.string.jallelor__prompt_tap_to_begin).equals(activity.textViewFaceMessage.getText().toString())) {
                activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            }
        }
    }

    /** Runs until the instructions are shown, that is once the claim has started. */
    public void runUntilInstructions() {
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof InstructionsDialog);
    }

    /** Feeds preview frames and runs the main looper until done, the activity finishes or 30 s pass. */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && !activity.isFinishing() && System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        Object frontCamera = ReflectionHelpers.getField(activity.cameraRenderer, "mCamera");
        Camera camera = frontCamera == null ? null : (Camera) ReflectionHelpers.getField(frontCamera, "camera1");
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(FRAME);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A showing dialog other than the instructions, e.g. the end of a notification claim. */
    public AlertDialog messageDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof InstructionsDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Ends the activity's lifecycle, so the presenter lets go of the shared subjects. */
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
