/*
 * Wraps one private SharedPreferences file, named from the app's package name plus a fixed suffix,
 * with typed getters and setters. Doubles are kept as the bits of a long. API keys and secrets are
 * stored per endpoint, and reading either first moves a legacy global entry under the endpoint
 * asked for. A device UUID is created on first request and reused.
 */
package com.jallelor.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
public class Preferences {
    public static final String UUID = "uuid";
    private static final String API_KEY = "api_key";
    public static final String AUTH = "auth";
    public static final String PRIVATE_KEY = "private_key";
    public static final String CVAR_K = "cvar_k";
    public static final String CVAR_N = "cvar_n";
    public static final String CVAR_ALPHA = "cvar_alpha";
    public static final String CVAR_B = "cvar_b";
    public static final String FACE_TOO_LARGE_THRESHHOLD = "face_too_large_threshhold";
    public static final String WARN_TOO_BRIGHT_THRESHHOLD = "warn_too_bright_threshhold";
    public static final String DEBUG_OVERRIDE_K = "debug_override_k";
    public static final String DEBUG_OVERRIDE_N = "debug_override_n";
    public static final String DEBUG_OVERRIDE_ALPHA = "debug_override_alpha";
    public static final String DEBUG_OVERRIDE_B = "debug_override_b";
    public static final String DEBUG_OVERRIDE_S = "debug_override_s";
    public static final String DEBUG_OVERRIDE_W = "debug_override_w";
    public static final String DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE = "debug_override_min_face_size";
    public static final String DEBUG_OVERRIDE_MIN_FACE_SIZE_CONSTANT = "debug_override_min_face_size_constant";
    public static final String DEBUG_OVERRIDE_FL = "debug_override_fl";
    public static final String DEBUG_OVERRIDE_SB = "debug_override_sb";
    public static final String DEBUG_OVERRIDE_ISO_MULTIPLIER = "debug_override_iso_multiplier";
    public static final String DEBUG_OVERRIDE_FACE_TOO_LARGE_THRESH = "debug_face_detector_scale_factor";
    public static final String DEBUG_OVERRIDE_WARN_TOO_BRIGHT_THRESH = "debug_face_detector_min_neighbors";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String PRIVACY_POLICY_VERSION = "privacy_policy_version";
    public static final String SKIP_INSTRUCTIONS = "skip_instructions";
    private static final String API_KEY_ = "api_key_";
    private static final String DEVICE_SECRET = "secret";
    private static final String SECRET_ = "secret_";

    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_jallelor", Context.MODE_PRIVATE);
    }

    public void setBoolean(String prefKey, boolean value) {
        // apply updates memory at once and writes to disk in the background; the endpoint setters
        // below use commit, which writes before returning.
        sharedPreferences.edit().putBoolean(prefKey, value).apply();
    }

    public boolean getBoolean(String prefKey) {
        return sharedPreferences.getBoolean(prefKey, false);
    }

    public void setString(String prefKey, String value) {
        sharedPreferences.edit().putString(prefKey, value).apply();
    }

    public String getString(String prefKey, String defValue) {
        return sharedPreferences.getString(prefKey, defValue);
    }

    public String getString(String prefKey) {
        return sharedPreferences.getString(prefKey, null);
    }

    public void setDouble(String prefKey, double value) {
        // Stored as the 64-bit pattern, so 0.85 reads back exactly. The key must not already hold
        // another type, since getLong throws ClassCastException when it meets, for example, a
        // String.
        sharedPreferences.edit().putLong(prefKey, Double.doubleToRawLongBits(value)).apply();
    }

    public double getDouble(String prefKey, double defValue) {
        // The default is encoded the same way, so an absent key returns defValue unchanged.
        return Double.longBitsToDouble(sharedPreferences.getLong(prefKey, Double.doubleToLongBits(defValue)));
    }

    public void setInt(String prefKey, int value) {
        sharedPreferences.edit().putInt(prefKey, value).apply();
    }

    public int getInt(String prefKey, int defValue) {
        return sharedPreferences.getInt(prefKey, defValue);
    }

    public void setApiKeyForEndpoint(String endpoint, String apiKey) {
        // Kept under "api_key_" plus the endpoint, one entry per endpoint.
        sharedPreferences.edit().putString(API_KEY_ + endpoint, apiKey).commit();
    }

    public String getApiKeyForEndpoint(String endpoint) {
        String apiKey = sharedPreferences.getString(API_KEY, null);
        // A legacy global key is moved to the first endpoint that asks, replacing any key already
        // stored there, and removed so no other endpoint inherits it.
        if (apiKey != null) {
            sharedPreferences.edit().putString(API_KEY_ + endpoint, apiKey).remove(API_KEY).commit();
        }
        return sharedPreferences.getString(API_KEY_ + endpoint, null);
    }

    public void setSecretForEndpoint(String endpoint, String secret) {
        sharedPreferences.edit().putString(SECRET_ + endpoint, secret).commit();
    }

    public String getSecretForEndpoint(String endpoint) {
        // Moves a legacy global device secret to the endpoint-specific key.
        String secret = sharedPreferences.getString(DEVICE_SECRET, null);
        if (secret != null) {
            // Any secret already stored for this endpoint is overwritten by the legacy one.
            sharedPreferences.edit().putString(SECRET_ + endpoint, secret).remove(DEVICE_SECRET).commit();
        }
        return sharedPreferences.getString(SECRET_ + endpoint, null);
    }

    public String getUuid() {
        String uuid = getString(Preferences.UUID);
        if (uuid == null) {
            // A random UUID is made only when none is stored, then saved so later calls return the
            // same value.
            uuid = java.util.UUID.randomUUID().toString();
            setString(Preferences.UUID, uuid);
        }
        return uuid;
    }
}
