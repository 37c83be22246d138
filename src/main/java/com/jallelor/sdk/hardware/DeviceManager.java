/*
 * Picks per-device camera settings for the running device. One lazily created instance holds a
 * fixed, ordered list of profiles. getProfileForCurrentDevice reads the Build manufacturer, model
 * and hardware strings and passes them to getProfileForDevice. That method returns the first
 * profile whose set fields all match, or a shared default when none does.
 */
package com.jallelor.sdk.hardware;

import android.os.Build;

import com.jallelor.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    private static final String TAG = "DeviceProfileManager";
    private static DeviceManager instance = null;
    /**
     * Returned only when no listed profile matches. It has no match keys, camera id 1, no flip,
     * extra capture 1 and ISO multiplier 1. It is kept out of the list, so its null fields never
     * act as wildcards there.
     */
    private static final DeviceProfile DEFAULT_DEVICE_PROFILE = new DeviceProfile(null, null, null, 1, false, 1, 1);

    /**
     * Order matters because the first match wins, so a specific profile must come before any
     * broader one that would also match.
     */
    private List<DeviceProfile> deviceProfiles = new ArrayList<>();

    private DeviceManager() {

        deviceProfiles.add(new DeviceProfile("asus", "Nexus 7", "grouper", 0, false, 1,1));

        deviceProfiles.add(new DeviceProfile("android", "Amazon Tate", "bowser", 0, false, 1,1));

        deviceProfiles.add(new DeviceProfile("Huawei", "Nexus 6P", "angler", 1, true, 1, 1));

        deviceProfiles.add(new DeviceProfile("motorola", "Nexus 6", "shamu", 1, true, 1, 1));

        deviceProfiles.add(new DeviceProfile("HUAWEI", "HUAWEI RIO-L01", "qcom", 1, false, 2, 1));

        deviceProfiles.add(new DeviceProfile("samsung", "GT-I9505", null, 1, false, 2, 1));

        deviceProfiles.add(new DeviceProfile("Google", "Pixel 2", "walleye", 1, false, 1, 2));
    }

    

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }

        return instance;
    }

    public DeviceProfile getProfileForCurrentDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String hardware = Build.HARDWARE;

        Log.i(TAG,"Looking for profile for device: "+manufacturer+" | "+model+" | "+hardware);
        return getProfileForDevice(manufacturer, model, hardware);
    }

    DeviceProfile getProfileForDevice(String manufacturer, String model, String hardware) {
        for (DeviceProfile deviceProfile : deviceProfiles) {
            boolean hasSameManufacturer = true;
            // A null profile field matches any value. A set field must equal the device value
            // exactly and case-sensitively, and it never matches a null device value. For example,
            // a profile with a null hardware matches every hardware string once manufacturer and
            // model agree.
            if (deviceProfile.getManufacturer() != null && !deviceProfile.getManufacturer().equals(manufacturer)) {
                hasSameManufacturer = false;
            }
            boolean hasSameModel = true;
            if (deviceProfile.getModel() != null && !deviceProfile.getModel().equals(model)) {
                hasSameModel = false;
            }
            boolean hasSameHardware = true;
            if (deviceProfile.getHardware() != null && !deviceProfile.getHardware().equals(hardware)) {
                hasSameHardware = false;
            }

            if (hasSameManufacturer && hasSameModel && hasSameHardware) {
                Log.w(TAG,"Found a profile matching this device: "+deviceProfile);
                return deviceProfile;
            }
        }

        Log.w(TAG,"No profile found for current device -- returning default profile!");
        return DEFAULT_DEVICE_PROFILE;
    }
}
