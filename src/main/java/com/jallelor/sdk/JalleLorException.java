package com.jallelor.sdk;

import java.util.HashMap;

/**
 * Generic JalleLorException.
 * Can be accessed with the {@link JalleLor#EXTRA_EXCEPTION} key.
 */

public class JalleLorException extends Exception {

    /**
     * Set by every constructor and never changed afterwards.
     */
    private Reason reason;
    /**
     * Each exception has its own map. It holds debugging values and is not part of the message.
     */
    private HashMap<String, Object> info = new HashMap<>();

    public JalleLorException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Turns a server code string into a Reason through fromCode. A null code throws
     * NullPointerException in the switch.
     */
    public JalleLorException(String reason, String message) {
        this(Reason.fromCode(reason), message);
    }

    /**
     * Keeps only the message of e, not e itself as the cause. The reason is always GENERAL_ERROR.
     */
    public JalleLorException(Exception e) {
        super(e.getMessage());
        this.reason = Reason.GENERAL_ERROR;
    }

    /**
     * @return Reason constant as to why the operation failed.
     */
    public Reason getReason() {
        return this.reason;
    }

    /**
     * Insert an arbitrary key value into the map of the Exception for debugging.
     *
     * @param name Key for the info map
     * @param value Any object to be inserted
     */
    public void put(String name, Object value) {
        // Putting a key that is already present replaces its value.
        info.put(name, value);
    }

    /**
     * Get associated info value
     *
     * @param key Key to retrive associated value
     */
    public Object get(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return info.get(key);
    }

    public enum Reason {

        /**
         * General error that could have many sources.
         */
        GENERAL_ERROR,

        /**
         * There was a failure over the network
         */
        NETWORK_ERROR,

        /**
         * The SDK could not stream to the jalleLor system
         */
        STREAMING_ERROR,

        /**
         * The specified identity does not have a biometric bound to it
         */
        UNKNOWN_IDENTITY,

        /**
         * The user attempted to enrol but already has a biometric enrolled.
         * Enrolment will be blocked to prevent the existing biometric from being overwritten
         */
        ALREADY_ENROLLED,

        /**
         * The user pressed the back button to abort the session
         */
        USER_PRESSED_BACK,

        /**
         * The user pressed the home button to abort the session
         */
        USER_PRESSED_HOME,

        /**
         * The device did not meet the min supported jalleLor device requirements
         */
        UNSUPPORTED_DEVICE,

        /**
         * The device has not been granted permission to use the camera.
         */
        CAMERA_PERMISSION_DENIED,

        /**
         * SSL pinning exception
         */
        SSL_EXCEPTION,

        /**
         * The server wishes to abort the call
         */
        SERVER_ABORT;


        /**
         * Matching is exact and case-sensitive. Any code not listed here, including one that is
         * empty or new, becomes NETWORK_ERROR.
         */
        static Reason fromCode(String code) {
            switch (code) {
                case "no_user":
                    return UNKNOWN_IDENTITY;
                case "already_enrolled":
                    return ALREADY_ENROLLED;
                case "invalid_device":
                    return UNSUPPORTED_DEVICE;
                default:
                    return NETWORK_ERROR;
            }
        }
    }
}
