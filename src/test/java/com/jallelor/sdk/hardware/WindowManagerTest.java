/*
 * Checks that WindowManager, wrapping an activity's window, sets the system screen brightness to
 * its maximum and manual mode, and later restores the earlier level and mode, when the app holds
 * write-settings access.
 */
package com.jallelor.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowManagerTest {

    @Test
    public void grantedWriteSettingsAccessMaximisesAndRestoresTheSystemBrightness() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Grants WRITE_SETTINGS through the app-ops shadow for this app's uid and package, which
        // is the case this test covers.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ContentResolver resolver = activity.getContentResolver();
        // A known level below the maximum, plus automatic mode, so the restore step can be checked
        // against both.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        WindowManager windowManager = new WindowManager(activity.getWindow());

        // Maximising is expected to write 255 and switch to manual mode.
        windowManager.setMaxBrightness(true);
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        // Turning it off must bring back both saved values, 100 and automatic, rather than
        // defaults.
        windowManager.setMaxBrightness(false);
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
