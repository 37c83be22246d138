/*
 * Checks that stopPreview returns after openCamera found no front camera. It is run on a daemon
 * thread joined for at most five seconds, so a stop that hangs fails the assertion instead of
 * stalling the test run.
 */
package com.jallelor.sdk.presenter;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.model.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontCamera2Test {

    @Test
    public void stopAfterAFailedOpenReturns() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        FrontCamera2 camera = new FrontCamera2(context, 1, new Preferences(context));
        // No camera2 device is installed, so there is no front camera to open.
        camera.openCamera(DeviceManager.getInstance().getProfileForCurrentDevice());

        Thread stop = new Thread(camera::stopPreview);
        // A daemon thread that is still blocked cannot keep the JVM alive after the test ends.
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }
}
