/*
 * Brightens a window and keeps it awake. setMaxBrightness(true) raises brightness in two layers:
 * the system setting, only when the app may write it, and the window's own override in every case.
 * setMaxBrightness(false) undoes both and writes back the system values saved by the last true
 * call. canWriteSettings decides whether the system layer is touched.
 */
package com.jallelor.sdk.hardware;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.core.content.ContextCompat;

import com.jallelor.sdk.utils.Log;

public class WindowManager {

    private static final String TAG = WindowManager.class.getSimpleName();

    private Window window;
    /**
     * Both stay at -1 until a setMaxBrightness(true) reads the system values. A read that throws
     * leaves the remaining value unchanged.
     */
    private int originalScreenBrightnessMode = -1;
    private int originalScreenBrightness = -1;

    public WindowManager(Window window) {
        this.window = window;
    }

    @SuppressWarnings("deprecation")
    public void setMaxBrightness(boolean setMax) {
        Context context = window.getContext();
        LayoutParams layout = window.getAttributes();

        if (setMax) {
            if (canWriteSettings()) {
                try {
                    // Saved before being overwritten so the false call can put them back. Calling
                    // true twice with no false call in between saves the already-maximized values.
                    originalScreenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    originalScreenBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    Log.d(TAG, "Brightness: " + originalScreenBrightness + "   Mode: " + originalScreenBrightnessMode);
                } catch (SettingNotFoundException e) {
                    e.printStackTrace();
                }

                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // 255 is the top of the 0 to 255 range of SCREEN_BRIGHTNESS.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            }

            // 1.0 is full brightness for this window alone, and it applies even when the system
            // setting can't be written.
            layout.screenBrightness = 1.f;
        } else {
            if (canWriteSettings()) {
                // Writes the values saved by the last true call, or -1 if none were saved.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalScreenBrightness);
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalScreenBrightnessMode);
            }

            // Hands brightness control back to the system setting.
            layout.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        
        // Edits to layout take effect only once passed back through setAttributes.
        window.setAttributes(layout);
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display on only while this window is visible.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 WRITE_SETTINGS is a special access the user grants in the system settings,
        // which checkSelfPermission never reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this.window.getContext());
        }
        int writeSettingsPermissionCheck = ContextCompat.checkSelfPermission(this.window.getContext(), Manifest.permission.WRITE_SETTINGS);
        return (writeSettingsPermissionCheck == PackageManager.PERMISSION_GRANTED);
    }
}
