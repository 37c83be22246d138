/*
 * Checks that a front-camera lux capture whose picture cannot be written still sends one lux
 * reading of 0 and leaves exposure locked with the taking-picture flag cleared. The test registers
 * a front-facing camera with Robolectric's camera shadow and puts a directory where the picture
 * file goes. It then opens the camera with the current device profile and collects the lux subject
 * before capturing. Finally it idles the main looper so the queued callbacks run before the
 * assertions.
 */
package com.jallelor.sdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.model.Preferences;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FrontCamera1Test {

    @Test
    public void pictureThatCannotBeSavedStillGivesAReadingAndTheLock() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as front-facing, the id the FrontCamera1 below is built with.
        ShadowCamera.addCameraInfo(0, info);
        Context context = RuntimeEnvironment.getApplication();
        // A folder where the picture is saved makes the save fail.
        assertTrue(new File(context.getFilesDir(), "clux.jpg").mkdirs());
        FrontCamera1 camera = new FrontCamera1(context, 0, new Preferences(context));
        camera.openCamera(DeviceManager.getInstance().getProfileForCurrentDevice());
        List<Double> lux = new ArrayList<>();
        // Subscribed before captureLux, so the one value the capture emits is collected.
        Disposable subscription = camera.getCameraLuxPublishSubject().subscribe(lux::add);

        camera.captureLux(context, true);
        // Runs main-looper tasks posted up to 100 ms ahead, where the capture's callbacks land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        subscription.dispose();

        assertEquals(Collections.singletonList(0d), lux);
        assertTrue(camera.isExposureLocked());
        assertFalse(camera.isTakingPicture());
        camera.stopPreview();
    }
}
