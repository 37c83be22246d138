package com.jallelor.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallelor.sdk.presenter.CaptureActivity;

/**
 * Constant values and Extras for the live video session
 */

public final class JalleLor {

    private static final String TAG = JalleLor.class.getSimpleName();

    /**
     * Private so the class is only a holder for constants and nested types and is never
     * instantiated.
     */
    private JalleLor() {}

    /**
     * Token used when making a client claim from an encrypted JWT
     */
    public static final String EXTRA_TOKEN = "encrypted_token";

    /**
     * The mode of the live session for a custom claim
     * Use the {@link Mode} class to specify a mode
     */
    public static final String EXTRA_MODE = "mode";

    /**
     * The service provider for the session.
     * If you are using a JWT with a client claim, this extra is not required
     */
    public static final String EXTRA_SERVICE_PROVIDER = "service_provider";

    /**
     * The username for an enrolment or verification session.
     * If you are using a JWT with a client claim, this extra is not required
     */
    public static final String EXTRA_USERNAME = "username";

    /**
     * Custom configuration for the live view
     */
    public static final String EXTRA_JALLELOR_CONFIG = "extra_jallelor_config";

    /**
     * Custom configuration bundle for JalleLor
     */
    public static final String EXTRA_JALLELOR_CONFIG_BUNDLE = "extra_jallelor_config_bundle";

    /**
     * URI for a link sent to a user's email address
     */
    public static final String EXTRA_URL = "url";

    /**
     * Encrypted JWT for a client claim
     */
    public static final String EXTRA_ENCRYPTED_TOKEN = "encrypted_token";

    /**
     * Feedback for a successful operation
     */
    public static final String EXTRA_FEEDBACK = "feedback";

    /**
     * Reason for a failed operation
     */
    public static final String EXTRA_REASON = "reason";

    /**
     * Exception for a failed operation
     */
    public static final String EXTRA_EXCEPTION = "exception";

    /**
     * Bundle passed to a notification claim
     */
    public static final String EXTRA_BUNDLE = "bundle";

    /**
     * Push token used in authenticated desktop login
     */
    public static final String EXTRA_PUSH_TOKEN = "push_token";

    /**
     * Broadcasted {@link Intent} which contains a JWT needed for the client claim of a session.
     */
    public static final String RECEIVE_TOKEN = "com.jallelor.sdk.JalleLor.RECEIVE_TOKEN";

    /**
     * The modes for an authenticated session.
     */
    public static enum Mode {
        /**
         * The int passed to each constant is separate from its ordinal: Verify is 2 here but
         * ordinal 0. setMode stores the ordinal, so reordering these constants changes the values
         * stored in intents.
         */
        Verify (2),
        Enrol (3),
        Device(4);

        private int intValue;

        private Mode(int i) {
            this.intValue = i;
        }

        /**
         * Matching is exact and case-sensitive. "nobot" and "enrol" both give Enrol, "device"
         * gives Device, and every other string gives Verify. A null mode throws
         * NullPointerException.
         */
        public static Mode fromString(String mode) {
            if (mode.equals("nobot") || mode.equals("enrol")) {
                return Enrol;
            } else if (mode.equals("device")) {
                return Device;
            } else {
                return Verify;
            }
        }

        /**
         * Convert to an integer.
         */
        public int toInt() {
            return intValue;
        }

        /**
         * Gives "verify", "enrol" or "device", and each of these maps back to the same constant
         * through fromString.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * A manual claim for a user's credentials
     */
    public static class NativeClaim {

        /**
         * Use this builder to create a {@link Intent} that can be launched with
         * {@link android.app.Activity#startActivityForResult(Intent, int requestCode)}
         * with the required {@link Builder#setMode(Mode)}
         * {@link Builder#setServiceProvider(String)}
         * and {@link Builder#setUsername(String)}
         * for an authenticated session
         */
        public static class Builder extends JalleLor.Builder {
            public Builder(Context context) {
                super(context);
            }

            /**
             * The mode for the user's session
             * @param mode enum specifying the mode
             */
            public Builder setMode(Mode mode) {
                // Stores the ordinal (Verify 0, Enrol 1, Device 2), not toInt(). A reader must
                // index Mode.values() with it. A null mode throws here.
                this.intent.putExtra(EXTRA_MODE, mode.ordinal());
                return this;
            }

            /**
             * The service provider for the current session
             * @param serviceProviderUnique Relying party
             */
            public Builder setServiceProvider(String serviceProviderUnique) {
                this.intent.putExtra(EXTRA_SERVICE_PROVIDER, serviceProviderUnique);
                return this;
            }

            /**
             * The user's username for either enrolment or verification
             *
             * @param username The user's username
             */
            public Builder setUsername(String username) {
                this.intent.putExtra(EXTRA_USERNAME, username);
                return this;
            }

            /**
             * Authentication token for the session
             *
             * @param encryptedToken Encrypted token for the user's session
             */
            public Builder setEncryptedToken(String encryptedToken) {
                // Uses the same "encrypted_token" key as EXTRA_ENCRYPTED_TOKEN, so either constant
                // reads this value.
                this.intent.putExtra(EXTRA_TOKEN, encryptedToken);
                return this;
            }
        }
    }

    /**
     * A claim made from a link
     */
    public static class UriClaim {

        /**
         * Use this builder to create a {@link Intent} that can be launched with
         * {@link android.app.Activity#startActivityForResult(Intent, int requestCode)}
         * for an authenticated session
         *
         * If the user clicks on a link from their email,
         * {@link Builder#setUri(Uri)}
         * should be called with the link.
         */
        public static class Builder extends JalleLor.Builder {
            public Builder(Context context) {
                super(context);
            }

            /**
             * The service provider for the current session
             *
             * @param serviceProviderUnique Relying party
             */
            public Builder setServiceProvider(String serviceProviderUnique) {
                this.intent.putExtra(EXTRA_SERVICE_PROVIDER, serviceProviderUnique);
                return this;
            }

            /**
             * URI used for an email resolver to handle a session
             *
             * @param uri link for the app to handle a session
             */
            public Builder setUri(Uri uri) {
                // Stored as a String rather than a Uri extra. A null uri throws
                // NullPointerException.
                this.intent.putExtra(EXTRA_URL, uri.toString());
                return this;
            }
        }
    }

    /**
     * If a user receives a notification from a desktop login
     */
    public static class NotificationClaim {
        /**
         * Package-private, so notification claims can only be built from inside com.jallelor.sdk.
         */
        static class Builder extends JalleLor.Builder {

            public Builder(Context context) {
                super(context);
            }

            public Builder setBundle(Bundle bundle) {
                this.intent.putExtra(EXTRA_BUNDLE, bundle);
                // With CLEAR_TOP, if CaptureActivity is already in the task, the activities above
                // it are finished and it receives this intent instead of a second copy starting.
                this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return this;
            }
        }
    }

    /**
     * Base for every claim builder. Each builder holds one Intent aimed at CaptureActivity, and
     * the setters write extras into it.
     */
    public static abstract class Builder {

        Intent intent;

        /**
         * Package-private, so only builders in this package can extend it.
         */
        Builder(Context context) {
            this.intent = new Intent(context, CaptureActivity.class);
        }

        /**
         * Set custom view parameters
         * @param config JalleLorConfig
         */
        public JalleLor.Builder setJalleLorConfig(JalleLorConfig config) {
            // The config is wrapped in its own Bundle under EXTRA_JALLELOR_CONFIG, and that Bundle
            // goes under EXTRA_JALLELOR_CONFIG_BUNDLE. A reader must unwrap both levels.
            Bundle configBundle = new Bundle();
            configBundle.putParcelable(JalleLor.EXTRA_JALLELOR_CONFIG, config);
            intent.putExtra(JalleLor.EXTRA_JALLELOR_CONFIG_BUNDLE, configBundle);
            return this;
        }

        /**
         * Returns the builder's own Intent. Calling setters after this still changes the returned
         * object.
         */
        public Intent getIntent() {
            return intent;
        }
    }


    /**
     * Custom configuration options for the jalleLor view,
     * see {@link Builder#setJalleLorConfig(JalleLor.JalleLorConfig)}
     */
    public static class JalleLorConfig implements Parcelable {

        private boolean autoStart = false;
        private boolean indeterminateSpinner = false;
        /**
         * Colours are packed ARGB ints. Color.WHITE is 0xFFFFFFFF.
         */
        private int spinnerTint = Color.WHITE;
        private int backgroundTint = Color.BLACK;
        private int textTint = Color.WHITE;
        private String localeOverride = "";
        private boolean privacyPolicyDisabled = false;
        private boolean instructionsDialogDisabled = false;
        private boolean messageDisabled = false;
        private boolean pinningDisabled = false;
        /**
         * Holds raw resource ids, not file contents. By default it lists the single bundled
         * certificate.
         */
        private int[] certificateFiles = new int[]{R.raw.jallelor__certificate};
        private String baseURL = "https://eu.rp.secure.jallelor.me";
        /**
         * A six-digit hex string parses as fully opaque, so "#FAFAFA" becomes 0xFFFAFAFA.
         */
        private int startingBackgroundColor = Color.parseColor("#FAFAFA");
        private int startingEdgeColor = Color.parseColor("#404040");
        private int lowLightBackgroundColor = Color.parseColor("#FAFAFA");
        private int lowLightEdgeColor = Color.parseColor("#404040");
        private boolean enableScreenshots = false;
        private boolean enableRemoteLogging = false;
        /**
         * These are file names looked up in the assets folder.
         */
        private String regularFont = "Nunito-Regular.ttf";
        private String boldFont = "Nunito-Bold.ttf";
        private boolean swapMessagePosition = false;
        private int connectingOvalColor = Color.parseColor("#5c5c5c");
        private int notReadyOvalColor = Color.parseColor("#f5a623");
        private int readyOvalColor = Color.parseColor("#01bf46");

        /**
         * If an indeterminate spinner is shown instead of the progress bar
         *
         * @param indeterminateSpinner If the indeterminate spinner be shown
         */
        public JalleLorConfig setShowIndeterminateSpinner(boolean indeterminateSpinner) {
            this.indeterminateSpinner = indeterminateSpinner;
            return this;
        }

        public boolean getShowIndeterminateSpinner() {
            return indeterminateSpinner;
        }

        /**
         * @param spinnerTint The colour to tint the spinner / loading progress bar;
         */
        public JalleLorConfig setSpinnerTint(int spinnerTint) {
            this.spinnerTint = spinnerTint;
            return this;
        }

        public int getSpinnerTint() {
            return spinnerTint;
        }

        /**
         * @param backgroundTint The colour to tint the spinner background
         */
        public JalleLorConfig setBackgroundTint(int backgroundTint) {
            this.backgroundTint = backgroundTint;
            return this;
        }

        public int getBackgroundTint() {
            return backgroundTint;
        }

        /**
         * @param textTint The colour to tint the text
         */
        public JalleLorConfig setTextTint(int textTint) {
            this.textTint = textTint;
            return this;
        }

        public int getTextTint() {
            return textTint;
        }

        /**
         * If the user's credentials capture should start automatically
         *
         * @param autoStart If the user should auto start
         */
        public JalleLorConfig setAutostart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public boolean getAutostart() {
            return autoStart;
        }

        /**
         * Always use this language for the current live session.
         * @param localeOverride The local for all the jalleLor strings
         */
        public JalleLorConfig setLocaleOverride(String localeOverride) {
            this.localeOverride = localeOverride;
            return this;
        }

        public String getLocaleOverride() {
            return localeOverride;
        }

        public boolean getPrivacyPolicyDisabled() {
            return privacyPolicyDisabled;
        }

        public JalleLorConfig setPrivacyPolicyDisabled(boolean privacyPolicyDisabled) {
            this.privacyPolicyDisabled = privacyPolicyDisabled;
            return this;
        }

        public boolean getInstructionsDialogDisabled() {
            return instructionsDialogDisabled;
        }

        public JalleLorConfig setInstructionsDialogDisabled(boolean instructionsDialogDisabled) {
            this.instructionsDialogDisabled = instructionsDialogDisabled;
            return this;
        }

        public boolean getMessageDisabled() {
            return messageDisabled;
        }

        public JalleLorConfig setMessageDisabled(boolean messageDisabled) {
            this.messageDisabled = messageDisabled;
            return this;
        }

        public boolean getPinningDisabled() {
            return pinningDisabled;
        }

        public JalleLorConfig setPinningDisabled(boolean pinningDisabled) {
            this.pinningDisabled = pinningDisabled;
            return this;
        }

        /**
         * Returns the stored array itself, so changes made by the caller show up in this config.
         */
        public int[] getCertificateFiles() {
            return certificateFiles;
        }

        /**
         * The caller's array is kept as is, not copied. It must not be null, because writeToParcel
         * reads its length.
         */
        public JalleLorConfig setCertificateFiles(int[] certificateFiles) {
            this.certificateFiles = certificateFiles;
            return this;
        }

        public String getBaseURL() {
            return baseURL;
        }

        public JalleLorConfig setBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public JalleLorConfig setStartingBackgroundColor(int startingBackgroundColor) {
            this.startingBackgroundColor = startingBackgroundColor;
            return this;
        }

        public JalleLorConfig setStartingEdgeColor(int startingEdgeColor) {
            this.startingEdgeColor = startingEdgeColor;
            return this;
        }

        public JalleLorConfig setLowLightBackgroundColor(int lowLightBackgroundColor) {
            this.lowLightBackgroundColor = lowLightBackgroundColor;
            return this;
        }

        public JalleLorConfig setLowLightEdgeColor(int lowLightEdgeColor) {
            this.lowLightEdgeColor = lowLightEdgeColor;
            return this;
        }

        public JalleLorConfig setSwapMessagePosition(boolean swapMessagePosition) {
            this.swapMessagePosition = swapMessagePosition;
            return this;
        }

        public JalleLorConfig setConnectingOvalColor(int connectingOvalColor) {
            this.connectingOvalColor = connectingOvalColor;
            return this;
        }

        public JalleLorConfig setNotReadyOvalColor(int notReadyOvalColor) {
            this.notReadyOvalColor = notReadyOvalColor;
            return this;
        }

        public JalleLorConfig setReadyOvalColor(int readyOvalColor) {
            this.readyOvalColor = readyOvalColor;
            return this;
        }

        public boolean getSwapMessagePosition() {
            return swapMessagePosition;
        }

        public int getStartingBackgroundColor() {
            return startingBackgroundColor;
        }

        public int getStartingEdgeColor() {
            return startingEdgeColor;
        }

        public int getLowLightBackgroundColor() {
            return lowLightBackgroundColor;
        }

        public int getLowLightEdgeColor() {
            return lowLightEdgeColor;
        }

        public int getConnectingOvalColor() {
            return connectingOvalColor;
        }

        public int getNotReadyOvalColor() {
            return notReadyOvalColor;
        }

        public int getReadyOvalColor() {
            return readyOvalColor;
        }

        /**
         * If screenshots are allowed to be taken during a claim for
         * debugging or feedback screenshots.
         *
         * @param enableScreenshots If screenshots are allowed during a session
         */
        public JalleLorConfig setEnableScreenshots(boolean enableScreenshots) {
            this.enableScreenshots = enableScreenshots;
            return this;
        }

        /**
         * @param enableRemoteLogging If remote logging should be enabled
         */
        public JalleLorConfig setEnableRemoteLogging(boolean enableRemoteLogging) {
            this.enableRemoteLogging = enableRemoteLogging;
            return this;
        }

        public boolean getEnableScreenshots() {
            return enableScreenshots;
        }

        public boolean getEnableRemoteLogging() {
            return enableRemoteLogging;
        }

        /**
         * The string location of the font to use.
         * Usually "Nunito-Regular.ttf"
         *
         * @param regularFont The font to be set from the assets folder
         */
        public JalleLorConfig setRegularFont(String regularFont) {
            this.regularFont = regularFont;
            return this;
        }

        /**
         * The string location of the font to use.
         * Usually "Nunito-Bold.ttf"
         *
         * @param boldFont The font to be set from the assets folder
         */
        public JalleLorConfig setBoldFont(String boldFont) {
            this.boldFont = boldFont;
            return this;
        }

        public String getRegularFont() {
            return regularFont;
        }

        public String getBoldFont() {
            return boldFont;
        }

        /**
         * Reads fields in the order writeToParcel wrote them. Adding, removing or reordering a
         * field on only one side shifts every later value.
         */
        protected JalleLorConfig(Parcel in) {
            // Booleans travel as one byte, 1 or 0. Any non-zero byte reads back as true.
            indeterminateSpinner = in.readByte() != 0;
            spinnerTint = in.readInt();
            backgroundTint = in.readInt();
            textTint = in.readInt();
            autoStart = in.readByte() != 0;
            localeOverride = in.readString();
            privacyPolicyDisabled = in.readByte() != 0;
            instructionsDialogDisabled = in.readByte() != 0;
            messageDisabled = in.readByte() != 0;
            pinningDisabled = in.readByte() != 0;

            // The count written before the array sizes the array. readIntArray then checks it
            // against the length that writeIntArray stores itself, and throws if they differ.
            int arraySize = in.readInt();
            certificateFiles = new int[arraySize];
            in.readIntArray(certificateFiles);

            baseURL = in.readString();
            startingBackgroundColor = in.readInt();
            startingEdgeColor = in.readInt();
            lowLightBackgroundColor = in.readInt();
            lowLightEdgeColor = in.readInt();
            enableScreenshots = in.readByte() != 0;
            enableRemoteLogging = in.readByte() != 0;
            regularFont = in.readString();
            boldFont =  in.readString();
            swapMessagePosition = in.readByte() != 0;
            connectingOvalColor = in.readInt();
            notReadyOvalColor = in.readInt();
            readyOvalColor = in.readInt();
        }

        /**
         * Keeps all field defaults. Adjust them afterwards with the chained setters.
         */
        public JalleLorConfig() {

        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (indeterminateSpinner ? 1 : 0));
            dest.writeInt(spinnerTint);
            dest.writeInt(backgroundTint);
            dest.writeInt(textTint);
            dest.writeByte((byte) (autoStart ? 1 : 0));
            dest.writeString(localeOverride);
            dest.writeByte((byte) (privacyPolicyDisabled ? 1 : 0));
            dest.writeByte((byte) (instructionsDialogDisabled ? 1 : 0));
            dest.writeByte((byte) (messageDisabled ? 1 : 0));
            dest.writeByte((byte) (pinningDisabled ? 1 : 0));

            // The explicit length goes before writeIntArray because the constructor allocates the
            // array before it reads into it. Both writes must stay paired.
            dest.writeInt(certificateFiles.length);
            dest.writeIntArray(certificateFiles);

            dest.writeString(baseURL);
            dest.writeInt(startingBackgroundColor);
            dest.writeInt(startingEdgeColor);
            dest.writeInt(lowLightBackgroundColor);
            dest.writeInt(lowLightEdgeColor);
            dest.writeByte((byte) (enableScreenshots ? 1 : 0));
            dest.writeByte((byte) (enableRemoteLogging ? 1 : 0));
            dest.writeString(regularFont);
            dest.writeString(boldFont);
            dest.writeByte((byte) (swapMessagePosition ? 1 : 0));
            dest.writeInt(connectingOvalColor);
            dest.writeInt(notReadyOvalColor);
            dest.writeInt(readyOvalColor);
        }

        /**
         * The framework finds CREATOR by name through reflection, so it must stay public, static
         * and named exactly this, even though nothing here references it.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<JalleLorConfig> CREATOR = new Parcelable.Creator<JalleLorConfig>() {
            @Override
            public JalleLorConfig createFromParcel(Parcel in) {
                return new JalleLorConfig(in);
            }

            @Override
            public JalleLorConfig[] newArray(int size) {
                return new JalleLorConfig[size];
            }
        };
    }

    /**
     * A successful result
     */
    public static final int RESULT_SUCCESS = 1000;

    /**
     * A failed result
     */
    public static final int RESULT_FAILURE = 1001;

    /**
     * A failed exception catastrophic result
     */
    public static final int RESULT_ERROR = 9000;

    /**
     * User cancelled session
     */
    public static final int RESULT_USER_CANCELED = 9001;
}
