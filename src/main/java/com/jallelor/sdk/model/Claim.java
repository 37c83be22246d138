/*
 * Holds the state of one authentication request. The constructor picks a single source from the
 * launching intent: a bundle extra first, then a URL extra, then plain extras. From it, it records
 * the mode, the encrypted token, the username and an Origin tag. getParams turns that state plus
 * device facts into a flat string map, and initialize and update fill in the rest from JSON
 * objects. update may run more than once: most fields keep their earlier value when a later object
 * omits them, while the two thresholds fall back to the defaults in Parameters.
 */
package com.jallelor.sdk.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.R;
import com.jallelor.sdk.hardware.DeviceProfile;
import com.jallelor.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Claim {
    private static final String TAG = Claim.class.getSimpleName();

    /**
     * Verify until one of the init methods replaces it.
     */
    private JalleLor.Mode mode = JalleLor.Mode.Verify;
    private String encryptedToken;
    private String serviceProvider;
    private String username;
    private Origin origin;
    private String token;
    private String logoUrl;
    private String flashCode;
    private String message;
    private String options;
    private String privacyPolicyUrl;
    private String privacyPolicyVersion;
    private String secret;
    private double t1;
    private double t2;
    private String returnUrl;
    private String baseURL;
    /**
     * These start at 0.0 and change only through update.
     */
    private double k, n, alpha, b;
    private double faceTooLargeThreshhold;
    private double warnTooBrightThreshhold;
    /**
     * getPinFallback scans this list in order.
     */
    private List<JSONObject> fallback = new ArrayList<>();

    /**
     * Only one source is read: a bundle extra wins even when a URL extra is also present, and
     * plain extras are the last resort.
     */
    public Claim(Intent intent) {
        Bundle bundle = intent.getBundleExtra(JalleLor.EXTRA_BUNDLE);
        String url = intent.getStringExtra(JalleLor.EXTRA_URL);
        if (bundle != null) {
            init(bundle);
        } else if (url != null) {
            init(url);
        } else {
            init(intent);
        }
    }

    private void init(String url) {
        Uri uri = Uri.parse(url);
        // The host part of the URL, not its path, selects the mode.
        mode = JalleLor.Mode.fromString(uri.getHost());
        encryptedToken = uri.getQueryParameter("token");
        if (uri.getQueryParameter("username") != null) {
            // Query decoding turns '+' into a space, so after trimming, each inner space is put
            // back as '+'; a value read as " a b " becomes "a+b".
            username = uri.getQueryParameter("username").trim().replace(" ", "+");
        }
        if (uri.getQueryParameter("baseURL") != null) {
            baseURL = uri.getQueryParameter("baseURL");
        }
        origin = Origin.URL;
    }

    private void init(Bundle bundle) {
        mode = JalleLor.Mode.fromString(bundle.getString("mode"));
        encryptedToken = bundle.getString("encrypted_token");
        username = bundle.getString("ex_username");
        origin = Origin.GCM;
    }

    private void init(Intent intent) {
        // The mode travels as an ordinal and defaults to Verify's; a value outside Mode.values()
        // makes the array lookup throw ArrayIndexOutOfBoundsException.
        int modeOrdinal = intent.getIntExtra(JalleLor.EXTRA_MODE, JalleLor.Mode.Verify.ordinal());
        mode = JalleLor.Mode.values()[modeOrdinal];
        serviceProvider = intent.getStringExtra(JalleLor.EXTRA_SERVICE_PROVIDER);
        encryptedToken = intent.getStringExtra(JalleLor.EXTRA_ENCRYPTED_TOKEN);
        username = intent.getStringExtra(JalleLor.EXTRA_USERNAME);
        origin = Origin.Intent;
    }

    public Map<String, String> getParams(Context context, Preferences preferences) {
        Point size = Utils.getScreenSize(context);

        String privacy = preferences.getString(Preferences.PRIVACY_POLICY_VERSION);
        String pushToken = preferences.getString(Preferences.DEVICE_TOKEN);
        // A missing push token is sent as an empty string rather than left out; a missing privacy
        // version is handled the same way below.
        if (pushToken == null) {
            pushToken = "";
        }
        // Keeps only the part before the first '-', so "4.4.0-beta" would send "4.4.0"; the
        // current literal has no dash and passes through whole.
        String sdkVersion = "4.4.0".split("-")[0];

        Map<String, String> map = new HashMap<>();
        map.put("platform", "Android");
        map.put("name", Build.MODEL);
        map.put("model", Build.BRAND);
        map.put("language", Locale.getDefault().getLanguage());
        map.put("language_file", context.getResources().getString(R.string.jallelor__language_file));
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("os", Build.DISPLAY);
        map.put("type", Build.DEVICE);
        map.put("dpi", String.valueOf(context.getResources().getDisplayMetrics().densityDpi));
        map.put("width", String.valueOf(size.x));
        map.put("height", String.valueOf(size.y));
        map.put("version", Build.VERSION.RELEASE);
        // details and identifier both carry the same ANDROID_ID value.
        map.put("details", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("identifier", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("app_id", context.getPackageName());
        map.put("app_version", Utils.getAppVersion(context));
        map.put("sdk_version", sdkVersion);
        // HashMap accepts null, so a claim without an encrypted token still puts this key, with a
        // null value.
        map.put("token", encryptedToken);
        map.put("jallelor_mode", String.valueOf(mode.toInt()));
        map.put("privacy_version", privacy == null ? "" : privacy);
        map.put("language_version", "0.9.25");
        map.put("push_token", pushToken);
        map.put("transport", "socketio");
        // user_id is the only key left out entirely, and only when there is no username.
        if (username != null) {
            map.put("user_id", username);
        }
        return map;
    }

    public String getToken() {
        return token;
    }

    public JalleLor.Mode getMode() {
        return mode;
    }

    public String getEncryptedToken() {
        return encryptedToken;
    }

    public void setEncryptedToken(String encryptedToken) {
        this.encryptedToken = encryptedToken;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public String getUsername() {
        return username;
    }

    public Origin getOrigin() {
        return origin;
    }

    public String getLogoUrl() {
        // Both values must be set; the fixed host prefix is replaced by baseURL wherever it
        // appears, keeping the rest of the path. Otherwise logoUrl comes back unchanged, possibly
        // null.
        if (baseURL != null && logoUrl != null) {
            return logoUrl.replace("https://secure.jallelor.me", baseURL);
        } else {
            return logoUrl;
        }
    }

    public String getFlashCode() {
        return flashCode;
    }

    public String getMessage() {
        return message;
    }

    public String getOptions() {
        return options;
    }

    public double getK() {
        return k;
    }

    public double getN() {
        return n;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getB() {
        return b;
    }

    public double getFaceTooLargeThreshhold() {
        return faceTooLargeThreshhold;
    }

    public double getWarnTooBrightThreshhold() {
        return warnTooBrightThreshhold;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getPrivacyPolicyVersion() {
        return privacyPolicyVersion;
    }

    public String getSecret() {
        return secret;
    }

    private double getT1() {
        return t1;
    }

    private double getT2() {
        return t2;
    }

    private String getReturnUrl() {
        return returnUrl;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public void initialize(JSONObject json) {
        // Unlike update, a missing token key sets encryptedToken to null instead of keeping the
        // old value.
        encryptedToken = json.optString("token", null);
    }

    public void update(JSONObject json, DeviceProfile deviceProfile) {
        // Each optString and optDouble call here passes the current field as its fallback, so keys
        // absent from this object leave earlier values in place.
        token = json.optString("token", token);
        // Later details without a flash code keep the one already set.
        if (flashCode == null || json.has("flash_code")) {
            // The code gets a leading '0', then its last character is repeated getExtraCapture()
            // times: flash_code "rgb" with 2 extra captures gives "0rgbbb". With no flash_code on
            // the first call it is just "0", padded to "000" for 2 extra captures.
            flashCode = "0" + json.optString("flash_code");
            for (int i = 0; i < deviceProfile.getExtraCapture(); i++) {
                flashCode += flashCode.charAt(flashCode.length() - 1);
            }
        }
        logoUrl = json.optString("logo_url", logoUrl);
        options = json.optString("options", options);
        message = json.optString("message", message);
        privacyPolicyUrl = json.optString("privacy_url", privacyPolicyUrl);
        privacyPolicyVersion = json.optString("privacy_version", privacyPolicyVersion);
        secret = json.optString("secret", secret);
        t1 = json.optDouble("t1", t1);
        t2 = json.optDouble("t2", t2);
        returnUrl = json.optString("return_url", returnUrl);
        k = json.optDouble("k", k);
        alpha = json.optDouble("alpha", alpha);
        n = json.optDouble("n", n);
        b = json.optDouble("b", b);
        // These two fall back to fixed defaults instead of the current value, so an object without
        // them resets the thresholds to 1.0 and 0.85.
        faceTooLargeThreshhold = json.optDouble("face_too_large", Parameters.DEFAULT_FACE_TOO_CLOSE_THRESHHOLD);
        warnTooBrightThreshhold = json.optDouble("warn_too_bright", Parameters.DEFAULT_WARN_TOO_BRIGHT_THRESHHOLD);
    }

    public JSONObject getPinFallback() {
        // Returns the first entry whose type is exactly "PIN". An entry without a string type ends
        // the scan, so later entries are never checked and null is returned.
        for (JSONObject f : fallback) {
            try {
                if (f.getString("type").equals("PIN")) {
                    return f;
                }
            } catch (JSONException ignore) {
                break;
            }
        }
        return null;
    }

    public enum Origin {
        /**
         * toString gives the same text as each constant's name.
         */
        URL("URL"), Intent("Intent"), GCM("GCM");

        private String stringValue;

        Origin(String stringValue) {
            this.stringValue = stringValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
