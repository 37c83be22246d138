/*
 * Groups static helpers for the screen size, gzip compression, writing a file to external storage,
 * the app version string and a Base64 app id. It also holds timingInfo, which keeps the previous
 * call time in the static lastMillis shared by all callers.
 */
package com.jallelor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Environment;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static long lastMillis;

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream byteOutputStream  = new ByteArrayOutputStream();
        GZIPOutputStream outputStream = new GZIPOutputStream(byteOutputStream);
        outputStream.write(data);
        // Closing the gzip stream writes its trailer, so the close must come before toByteArray or
        // the output would be incomplete.
        outputStream.close();
        byteOutputStream.close();
        return byteOutputStream.toByteArray();
    }

    public static void writeBytesToFile(byte[] bytes, String filename) throws IOException {
        // The file goes directly under the external storage root. An exception from opening or
        // writing propagates, so the log line runs only after a successful write.
        String path = Environment.getExternalStorageDirectory() + "/" + filename;
        try (FileOutputStream stream = new FileOutputStream(path)) {
            stream.write(bytes);
        }
        Log.i(TAG, "Data successfully written to: " + path);
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For versionName "1.2" and versionCode 12 this yields "1.2 (12)", and an unknown
            // package gives "?".
            return String.format("%s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "?";
        }
    }

    public static String base64EncodedAppId(Context context) {
        String appId = context.getPackageName() + ":android";
        // Base64.DEFAULT wraps long lines and ends the output with a newline, which stays in the
        // returned string.
        return Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
    }

    public static String timingInfo() {
        long delta;
        // The first call, with lastMillis still 0, reports a delta of 0. For a previous call at
        // 1000 ms and this one at 1250 ms, the result is "1250+250".
        if (lastMillis > 0) {
            delta = System.currentTimeMillis() - lastMillis;
        } else {
            delta = 0;
        }
        lastMillis = System.currentTimeMillis();
        return String.format("%d+%d", System.currentTimeMillis(), delta);
    }
}
