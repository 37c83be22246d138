/*
 * Checks that confirming ParamsDialog saves its fields. confirm shows the dialog over a bare
 * activity, optionally sets the K field, clicks the positive button and idles the main looper so
 * the click's work runs. One test saves unchanged fields under a locale whose decimal separator is
 * a comma. The other clears K and expects the earlier K override to remain while SB is still
 * saved.
 */
package com.jallelor.sdk.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.jallelor.sdk.R;
import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsDialogTest {

    /**
     * Captured when the test instance is built, before any test changes the JVM-wide default.
     */
    private final Locale locale = Locale.getDefault();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Parameters parameters = new Parameters(new Preferences(activity));

    @After
    public void restoreLocale() {
        // Locale.setDefault affects the whole JVM, so it is put back after each test.
        Locale.setDefault(locale);
    }

    private ParamsDialog confirm(String fieldK) {
        ParamsDialog dialog = new ParamsDialog(activity, parameters);
        dialog.show();
        // null leaves the field as the dialog filled it; an empty string clears it.
        if (fieldK != null) ((EditText) dialog.findViewById(R.id.editTextK)).setText(fieldK);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void unchangedFieldsAreSavedWhereTheDecimalSeparatorIsAComma() {
        Locale.setDefault(Locale.GERMANY);
        confirm(null);
        // 0.0 is the fallback, so the check passes only if a value was saved (given DEFAULT_SB is
        // not 0.0).
        assertEquals(Parameters.DEFAULT_SB, parameters.getOverride(Preferences.DEBUG_OVERRIDE_SB, 0.0), 0);
    }

    @Test
    public void aClearedFieldKeepsItsValueAndTheFieldsAfterItAreSaved() {
        parameters.setOverride(Preferences.DEBUG_OVERRIDE_K, 0.5);
        confirm("");
        assertEquals(0.5, parameters.getK(), 0);
        assertEquals(Parameters.DEFAULT_SB, parameters.getOverride(Preferences.DEBUG_OVERRIDE_SB, 0.0), 0);
    }
}
