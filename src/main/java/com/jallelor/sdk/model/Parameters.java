/*
 * Supplies tuning values for face capture, each looked up in Preferences through getOverride. A
 * stored debug override wins; then, for k, n, alpha and b, the values update last saved; then a
 * compiled default. k, n, alpha and b are read from preferences on every call, so an update takes
 * effect at once. The two thresholds are instead cached in fields, loaded in the constructor and
 * replaced by update. getColorResId maps single characters to color resources.
 */
package com.jallelor.sdk.model;

import com.jallelor.sdk.R;
import com.jallelor.sdk.utils.Log;

public class Parameters {

    private static final String TAG = Parameters.class.getSimpleName();
    private static final double DEFAULT_K = 0.0003;
    private static final double DEFAULT_N = 0.4;
    private static final double DEFAULT_ALPHA = 1.4;
    private static final double DEFAULT_B = 2000;
    static final double DEFAULT_FACE_TOO_CLOSE_THRESHHOLD = 1.0;
    static final double DEFAULT_WARN_TOO_BRIGHT_THRESHHOLD = 0.85;
    public static final double DEFAULT_MIN_VALID_FACE_SIZE = 0.35;
    public static final double DEFAULT_MIN_VALID_FACE_SIZE_CONSTANT = 625;
    public static final double DEFAULT_FL = 27;
    public static final double DEFAULT_S = 39.5;
    public static final double DEFAULT_W = 1.25;
    public static final double DEFAULT_SB = 3.73;
    /**
     * Stored in an override key to mean "not set", so an override of exactly -1 cannot be kept and
     * reads as absent.
     */
    public static final int NO_OVERRIDE = -1;
    public static final double DEFAULT_MAX_FACE_SIZE = 0.95;
    // max roll of face in degrees.
    public static final int MAX_FACE_ROTATION_DEGREES = 15;
    /**
     * Held only in memory; unlike the tuning values it is never written to preferences.
     */
    private long presenterDebounce = 400;
    public static final int INITIAL_FLASH_GRAY_THRESHOLD = 20;
    public static final int INVERT_THRESHOLD_HIGH = 65;
    public static final int INVERT_THRESHOLD_LOW = 40;
    public static final int BACKLIT_ZONE_VALUE_MAX = 140;
    public static final float EYES_OPEN_THRESHOLD = 0.2f;
    public static final int BZVAL_ZONE_WIDTH = 50;
    public static final int[] CAPTURE_DELAYS = new int[]{175, 0};

    private Preferences prefs;
    private double faceTooLargeThreshhold;
    private double warnTooBrightThreshhold;

    /**
     * Unknown characters fall back to black, and '0' is gray only when grayFlash is true.
     */
    public static int getColorResId(char c, boolean grayFlash) {
        switch (c) {
            case 'r':
                return R.color.jallelor__red;
            case 'g':
                return R.color.jallelor__green;
            case 'b':
                return R.color.jallelor__blue;
            case 'c':
                return R.color.jallelor__cyan;
            case 'm':
                return R.color.jallelor__magenta;
            case 'y':
                return R.color.jallelor__yellow;
            case '0':
                return grayFlash ? R.color.jallelor__gray : R.color.jallelor__black;
            case '1':
                return R.color.jallelor__white;
            default:
                return R.color.jallelor__black;
        }
    }

    public Parameters(Preferences prefs) {
        this.prefs = prefs;
        // Starts from what an earlier update persisted, or from the defaults 1.0 and 0.85 when
        // nothing is stored.
        faceTooLargeThreshhold = prefs.getDouble(Preferences.FACE_TOO_LARGE_THRESHHOLD, DEFAULT_FACE_TOO_CLOSE_THRESHHOLD);
        warnTooBrightThreshhold = prefs.getDouble(Preferences.WARN_TOO_BRIGHT_THRESHHOLD, DEFAULT_WARN_TOO_BRIGHT_THRESHHOLD);
        Log.i(TAG, "Initialized with " + this);
    }

    /**
     * Synchronized only against other update calls; the getters take no lock.
     */
    public synchronized void update(double k, double n, double alpha, double b,
                                    double faceTooCloseThreshhold, double warnTooBright) {
        faceTooLargeThreshhold = faceTooCloseThreshhold;
        warnTooBrightThreshhold = warnTooBright;

        prefs.setDouble(Preferences.CVAR_K, k);
        prefs.setDouble(Preferences.CVAR_N, n);
        prefs.setDouble(Preferences.CVAR_ALPHA, alpha);
        prefs.setDouble(Preferences.CVAR_B, b);
        prefs.setDouble(Preferences.FACE_TOO_LARGE_THRESHHOLD, faceTooCloseThreshhold);
        prefs.setDouble(Preferences.WARN_TOO_BRIGHT_THRESHHOLD, warnTooBright);
        Log.i(TAG, "Updated with " + this);
    }

    public double getT1() {
        // Derived from k on each call: with the default k of 0.0003 this is 0.2 / 0.0003 ≈ 666.67,
        // and a k of 0 gives Infinity.
        return 0.2 / getK();
    }

    public double getK() {
        return getOverride(Preferences.DEBUG_OVERRIDE_K, Preferences.CVAR_K, DEFAULT_K);
    }

    public double getN() {
        return getOverride(Preferences.DEBUG_OVERRIDE_N, Preferences.CVAR_N, DEFAULT_N);
    }

    public double getAlpha() {
        return getOverride(Preferences.DEBUG_OVERRIDE_ALPHA, Preferences.CVAR_ALPHA, DEFAULT_ALPHA);
    }

    public double getB() {
        return getOverride(Preferences.DEBUG_OVERRIDE_B, Preferences.CVAR_B, DEFAULT_B);
    }

    public double getS() {
        // S and W have no stored server value, only an override or the compiled default.
        return getOverride(Preferences.DEBUG_OVERRIDE_S, DEFAULT_S);
    }

    public double getW() {
        return getOverride(Preferences.DEBUG_OVERRIDE_W, DEFAULT_W);
    }

    public double getFaceTooCloseThreshhold() {
        // The cached threshold serves as the fallback here, so the value from update is used until
        // an override is set.
        return getOverride(Preferences.DEBUG_OVERRIDE_FACE_TOO_LARGE_THRESH, faceTooLargeThreshhold);
    }

    public double getWarnTooBrightThreshhold() {
        return getOverride(Preferences.DEBUG_OVERRIDE_WARN_TOO_BRIGHT_THRESH, warnTooBrightThreshhold);
    }

    public double getDefaultMinValidFaceSize() {
        return getOverride(Preferences.DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE, DEFAULT_MIN_VALID_FACE_SIZE);
    }

    public double getMinFaceSize() {
        // Same lookup as getDefaultMinValidFaceSize.
        return getOverride(Preferences.DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE, DEFAULT_MIN_VALID_FACE_SIZE);
    }

    public double getMinFaceSize(double area) {
        double m = getOverride(Preferences.DEBUG_OVERRIDE_MIN_FACE_SIZE_CONSTANT, DEFAULT_MIN_VALID_FACE_SIZE_CONSTANT);
        double fl = getOverride(Preferences.DEBUG_OVERRIDE_FL, DEFAULT_FL);
        double sb = getOverride(Preferences.DEBUG_OVERRIDE_SB, DEFAULT_SB);
        // Scales the square root of area by fl / (m * sqrt(sb)), about 0.02237 with the defaults,
        // then floors the result at the minimum face size. Area 400 gives 20 * 0.02237 ≈ 0.447,
        // while area 100 gives 0.224 and is raised to 0.35.
        return Math.max(getDefaultMinValidFaceSize(), Math.sqrt(area) * (fl / (m * Math.sqrt(sb))));
    }

    @Override
    public String toString() {
        return String.format("k = %f, n = %f, alpha = %f, b = %f", getK(), getN(), getAlpha(), getB());
    }

    public long getPresenterDebounce() {
        return presenterDebounce;
    }

    public void setPresenterDebounce(long presenterDebounce) {
        this.presenterDebounce = presenterDebounce;
    }

    public double getOverride(String overrideKey, String defaultKey) {
        // Returns 0 when neither key holds a value.
        return getOverride(overrideKey, defaultKey, 0);
    }

    public double getOverride(String overrideKey, double defaultValue) {
        // A null stored key skips the middle level, leaving only the override or defaultValue.
        return getOverride(overrideKey, null, defaultValue);
    }

    private double getOverride(String overrideKey, String defaultKey, double defaultValue) {
        // Reads the override with NO_OVERRIDE as its default, so an absent key and a key holding
        // -1 look the same.
        double override = prefs.getDouble(overrideKey, NO_OVERRIDE);
        if (override != NO_OVERRIDE) {
            return override;
        } else if (defaultKey == null) {
            return defaultValue;
        } else {
            return prefs.getDouble(defaultKey, defaultValue);
        }
    }

    public void setOverride(String key, double val) {
        prefs.setDouble(key, val);
    }

    public void resetOverrides() {
        // Writes -1 rather than removing the keys; getOverride treats the two cases alike.
        setOverride(Preferences.DEBUG_OVERRIDE_K, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_N, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_ALPHA, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_B, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_FACE_TOO_LARGE_THRESH, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_WARN_TOO_BRIGHT_THRESH, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_S, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_W, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_MIN_FACE_SIZE_CONSTANT, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_FL, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_SB, NO_OVERRIDE);
        setOverride(Preferences.DEBUG_OVERRIDE_ISO_MULTIPLIER, NO_OVERRIDE);
    }
}
