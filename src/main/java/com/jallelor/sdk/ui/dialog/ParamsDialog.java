/*
 * Builds a debug dialog for viewing and editing numeric parameter overrides held by Parameters.
 * The constructor reads thirteen values with getOverride, each under a DEBUG_OVERRIDE key, and
 * writes them into matching text fields with six decimals. "Use overrides" parses each field back
 * and stores it under the same key through setOverrideFromUi, while "Use auto" calls
 * resetOverrides. Both then show a toast asking for a restart, since nothing here applies the
 * values to running code. Each field must be read and saved under the same key, or a value shown
 * from one key would be saved under another.
 */
package com.jallelor.sdk.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallelor.sdk.R;
import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;

import java.util.Locale;

public class ParamsDialog extends AlertDialog {

    /**
     * Shared by the constructor, both button handlers and setOverrideFromUi, and every read and
     * write of overrides goes through it.
     */
    private final Parameters parameters;
    private EditText editTextK;
    private EditText editTextN;
    private EditText editTextAlpha;
    private EditText editTextB;
    private EditText editTextFaceTooLarge;
    private EditText editTextWarnTooBright;
    private EditText editTextS;
    private EditText editTextW;
    private EditText editTextMinFaceSize;
    private EditText editTextMinFaceSizeConstant;
    private EditText editTextFL;
    private EditText editTextSB;
    private EditText editTextIso;

    /**
     * Every id looked up below has to exist in the inflated layout, because a missing one leaves
     * its field null and the setText calls below then throw.
     */
    public ParamsDialog(Context context, Parameters parameters) {
        super(context);
        this.parameters = parameters;

        View layout = getLayoutInflater().inflate(R.layout.jallelor__dialog_params, null);

        editTextK = layout.findViewById(R.id.editTextK);
        editTextN = layout.findViewById(R.id.editTextN);
        editTextAlpha = layout.findViewById(R.id.editTextAlpha);
        editTextB = layout.findViewById(R.id.editTextB);

        editTextFaceTooLarge = layout.findViewById(R.id.editTextFaceTooLarge);
        editTextWarnTooBright = layout.findViewById(R.id.editTextWarnTooBright);

        editTextS = layout.findViewById(R.id.editTextS);
        editTextW = layout.findViewById(R.id.editTextW);
        editTextMinFaceSize = layout.findViewById(R.id.editTextMinFaceSize);
        editTextMinFaceSizeConstant = layout.findViewById(R.id.editTextMindFaceSizeConstant);
        editTextFL = layout.findViewById(R.id.editTextFL);
        editTextSB = layout.findViewById(R.id.editTextSB);
        editTextIso = layout.findViewById(R.id.editTextISO);

        // The second argument given with each key varies: CVAR constants for the first four,
        // NO_OVERRIDE for the two thresholds, DEFAULT constants for the next six and the literal
        // 1.0 for the ISO multiplier.
        double k = parameters.getOverride(Preferences.DEBUG_OVERRIDE_K, Preferences.CVAR_K);
        double n = parameters.getOverride(Preferences.DEBUG_OVERRIDE_N, Preferences.CVAR_N);
        double alpha = parameters.getOverride(Preferences.DEBUG_OVERRIDE_ALPHA, Preferences.CVAR_ALPHA);
        double b = parameters.getOverride(Preferences.DEBUG_OVERRIDE_B, Preferences.CVAR_B);
        double faceTooLarge = parameters.getOverride(Preferences.DEBUG_OVERRIDE_FACE_TOO_LARGE_THRESH, Parameters.NO_OVERRIDE);
        double warnTooBright = parameters.getOverride(Preferences.DEBUG_OVERRIDE_WARN_TOO_BRIGHT_THRESH, Parameters.NO_OVERRIDE);
        double s = parameters.getOverride(Preferences.DEBUG_OVERRIDE_S, Parameters.DEFAULT_S);
        double w = parameters.getOverride(Preferences.DEBUG_OVERRIDE_W, Parameters.DEFAULT_W);
        double minFaceSize = parameters.getOverride(Preferences.DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE, Parameters.DEFAULT_MIN_VALID_FACE_SIZE);
        double minFaceSizeConstant = parameters.getOverride(Preferences.DEBUG_OVERRIDE_MIN_FACE_SIZE_CONSTANT, Parameters.DEFAULT_MIN_VALID_FACE_SIZE_CONSTANT);
        double faceLuminanceMin = parameters.getOverride(Preferences.DEBUG_OVERRIDE_FL, Parameters.DEFAULT_FL);
        double squareBrightness = parameters.getOverride(Preferences.DEBUG_OVERRIDE_SB, Parameters.DEFAULT_SB);
        double isoMultiplier = parameters.getOverride(Preferences.DEBUG_OVERRIDE_ISO_MULTIPLIER, 1.0);

        // The %f format always writes six decimals, so 39.5 appears as "39.500000". Locale.US
        // keeps the decimal point that parseDouble reads, whatever the device's locale.
        editTextK.setText(String.format(Locale.US, "%f", k));
        // Six decimals cap the precision of every field here: 0.0000004 shows as "0.000000", and
        // pressing "Use overrides" then stores 0 for that key.
        editTextN.setText(String.format(Locale.US, "%f", n));
        editTextAlpha.setText(String.format(Locale.US, "%f", alpha));
        editTextB.setText(String.format(Locale.US, "%f", b));

        editTextFaceTooLarge.setText(String.format(Locale.US, "%f", faceTooLarge));
        editTextWarnTooBright.setText(String.format(Locale.US, "%f", warnTooBright));

        editTextS.setText(String.format(Locale.US, "%f", s));
        editTextW.setText(String.format(Locale.US, "%f", w));
        editTextMinFaceSize.setText(String.format(Locale.US, "%f", minFaceSize));
        editTextMinFaceSizeConstant.setText(String.format(Locale.US, "%f", minFaceSizeConstant));
        editTextFL.setText(String.format(Locale.US, "%f", faceLuminanceMin));
        editTextSB.setText(String.format(Locale.US, "%f", squareBrightness));
        editTextIso.setText(String.format(Locale.US, "%f", isoMultiplier));

        setTitle("Parameter overrides");
        setView(layout);

        // Android dismisses the dialog after this handler returns. Every field that parses is
        // stored, whether edited or not, so the values shown when the dialog opened become stored
        // overrides once this button is pressed.
        setButton(DialogInterface.BUTTON_POSITIVE, "Use overrides", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Saves run in this order. A field that fails to parse keeps its stored value, and
                // the fields after it are still saved.
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_K, editTextK);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_N, editTextN);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_ALPHA, editTextAlpha);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_B, editTextB);

                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_FACE_TOO_LARGE_THRESH, editTextFaceTooLarge);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_WARN_TOO_BRIGHT_THRESH, editTextWarnTooBright);

                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_S, editTextS);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_W, editTextW);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_DEFAULT_MIN_FACE_SIZE, editTextMinFaceSize);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_MIN_FACE_SIZE_CONSTANT, editTextMinFaceSizeConstant);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_FL, editTextFL);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_SB, editTextSB);
                setOverrideFromUi(Preferences.DEBUG_OVERRIDE_ISO_MULTIPLIER, editTextIso);

                // Nothing here pushes the stored values into running code, so the toast asks for a
                // restart instead.
                Toast.makeText(getContext(), "Restart canny for params to take effect", Toast.LENGTH_LONG).show();
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, "Use auto", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the stored overrides are cleared. The text fields keep their text, and the
                // dialog is dismissed after this returns.
                parameters.resetOverrides();

                Toast.makeText(getContext(), "Restart canny for params to take effect", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Empty or non-numeric text is not saved, so the key keeps its stored value.
     */
    private void setOverrideFromUi(String key, TextView view) {
        // Double.parseDouble trims surrounding whitespace and also accepts forms such as "1e3",
        // "NaN" and "Infinity", so those are stored as well.
        try {
            double value = Double.parseDouble(view.getText().toString());
            // Reached only when parsing succeeds, so a bad field never calls setOverride.
            parameters.setOverride(key, value);
        } catch (NumberFormatException ignore) {
        }
    }
}
