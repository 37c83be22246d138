/*
 * Shows a dialog that cannot be cancelled, holding an inflated instructions layout with a checkbox
 * and an OK button. Toggling the checkbox writes the SKIP_INSTRUCTIONS preference at once, whether
 * or not OK is pressed. OK only forwards to the listener given to the constructor.
 */
package com.jallelor.sdk.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jallelor.sdk.R;
import com.jallelor.sdk.model.Preferences;

public class InstructionsDialog extends AlertDialog {
    private InstructionsDialogListener listener;
    private Preferences preferences;

    public InstructionsDialog(Context context, Preferences preferences, InstructionsDialogListener listener) {
        super(context);

        this.listener = listener;

        // With cancelling off, the back key and taps outside do not close the dialog, so the user
        // leaves through OK, which is what reaches the listener.
        setCancelable(false);

        this.preferences = preferences;

        View layout = getLayoutInflater().inflate(R.layout.jallelor__dialog_instructions, null);

        CheckBox skipInstructions = layout.findViewById(R.id.jallelor__skipInstructionsCheckBox);
        skipInstructions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every toggle writes the current state, so unchecking stores false again, and the
                // last state stays stored even if OK is never pressed.
                InstructionsDialog.this.preferences.setBoolean(Preferences.SKIP_INSTRUCTIONS, isChecked);
            }
        });

        setTitle(R.string.jallelor__dialog_instructions_title);
        setView(layout);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.jallelor__ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // A null listener is allowed, and the button still dismisses the dialog.
                if (InstructionsDialog.this.listener != null) {
                    InstructionsDialog.this.listener.onInstructionsDialogPositiveButtonClicked();
                }
            }
        });
    }

    public interface InstructionsDialogListener {
        void onInstructionsDialogPositiveButtonClicked();
    }
}
