/*
 * Holds one device's match keys (manufacturer, model and hardware, any of which may be null) and
 * the camera settings to use on it. The constructor sets every field once, and afterwards they are
 * only read.
 */
package com.jallelor.sdk.hardware;

import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;

public class DeviceProfile {

    public static final int AUTO = -1;
	
    private String manufacturer;
    private String model;
    private String hardware;

    private int cameraId;
    private boolean isHorizontallyFlipped;
    private int extraCapture;
    private double isoMultiplier;

    public DeviceProfile(String manufacturer, String model, String hardware, int cameraId, boolean isHorizontallyFlipped, int extraCapture, double isoMultiplier) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.hardware = hardware;
        this.cameraId = cameraId;
        this.isHorizontallyFlipped = isHorizontallyFlipped;
        this.extraCapture = extraCapture;
        this.isoMultiplier = isoMultiplier;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getHardware() {
        return hardware;
    }

    public boolean isHorizontallyFlipped() {
        return isHorizontallyFlipped;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getExtraCapture() {
        return extraCapture;
    }

    @Override
    public String toString() {
        // Gives only the three match keys, which is what the device lookup logs when it finds a
        // profile.
        return manufacturer+ " | " +model+ " | " +hardware;
    }

    /**
     * A debug preference wins over the stored value whenever it differs from
     * Parameters.NO_OVERRIDE, the default used for an absent key. For example, a stored 1.5 is
     * returned even when this profile was built with 2.
     */
    public double getIsoMultiplier(Preferences preferences) {
        double isoOverrideDebug = preferences.getDouble(Preferences.DEBUG_OVERRIDE_ISO_MULTIPLIER, Parameters.NO_OVERRIDE);
        if (isoOverrideDebug != Parameters.NO_OVERRIDE) {
            return isoOverrideDebug;
        } else {
            return isoMultiplier;
        }
    }
}
