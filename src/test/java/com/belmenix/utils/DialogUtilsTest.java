/*
 * Robolectric tests for DialogUtils on a ScanInfo activity. They check the one-button dialog's
 * text and dismissal, that each button of the two-button dialog calls its own listener with its
 * which value, and that dismissDialog accepts null or an already hidden dialog.
 */
package com.belmenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import com.belmenix.ScanInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh activity.
     */
    private final ScanInfo activity = Robolectric.buildActivity(ScanInfo.class).setup().get();

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper lets work posted by the click, such as the dismissal, finish
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showDialogOkDismisses() {
        AlertDialog dialog = DialogUtils.INSTANCE.showDialog(activity, "Card saved");
        assertTrue(dialog.isShowing());
        assertEquals("Card saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void twoButtonDialogCallsPressedButtonsListener() {
        List<String> calls = new ArrayList<>();
        // Each listener records its prefix plus the which value it was given.
        DialogInterface.OnClickListener ok = (d, which) -> calls.add("ok" + which);
        DialogInterface.OnClickListener no = (d, which) -> calls.add("no" + which);
        AlertDialog first = DialogUtils.INSTANCE.showDialog(activity, "Retry?", ok, no);
        assertEquals("No", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(first, AlertDialog.BUTTON_NEGATIVE);
        // A second dialog is shown for the positive press so each button is tested on its own
        // dialog.
        press(DialogUtils.INSTANCE.showDialog(activity, "Retry?", ok, no), AlertDialog.BUTTON_POSITIVE);
        // BUTTON_NEGATIVE is -2 and BUTTON_POSITIVE is -1, so the expected list is [no-2, ok-1].
        assertEquals("[no" + AlertDialog.BUTTON_NEGATIVE + ", ok" + AlertDialog.BUTTON_POSITIVE + "]", calls.toString());
    }

    @Test
    public void dismissDialogIgnoresNullAndHiddenDialog() {
        // Neither a null dialog nor a dismissed one may throw.
        DialogUtils.INSTANCE.dismissDialog(null);
        AlertDialog dialog = DialogUtils.INSTANCE.showDialog(activity, "Done");
        dialog.dismiss();
        DialogUtils.INSTANCE.dismissDialog(dialog);
        assertFalse(dialog.isShowing());
    }
}
