/*
 * Robolectric tests for NfcResultActivity, fed through the shared NfcStore card details and the
 * "selfie" and "DATA" intent extras. Each test builds the activity through setup, then checks the
 * name, the label and value rows, the three check images or the Done button's result. The store is
 * cleared after each test.
 */
package com.belmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.norrilin.acuantechipreader.model.NfcData;
import net.sf.scuba.data.Gender;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NfcResultActivityTest {
    @After
    public void reset() {
        // NfcStore is a single shared instance, so without this a card from one test would show up
        // in the no-card test.
        NfcStore.INSTANCE.setCardDetails(null);
    }

    /**
     * The valid flag sets passportDataValid, which the tests expect to pick the authentication
     * image; the country signer is left unset, so its row reads false.
     */
    private static void card(boolean valid) {
        NfcData data = new NfcData(new DG1File(new MRZInfo("P<", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3",
                "UTO", "850315", Gender.MALE, "310101", "ZE184226B")));
        // showsCardAndPassingChecks still expects "ERIKSSON ANNA MARIA" as the full name, so this
        // altered last name must not reach the fullName view.
        data.setLastName("ERIKSSON<<X");
        data.setPassportDataValid(valid);
        data.setPassportSigned(NfcData.OzoneResultStatus.SUCCESS);
        NfcStore.INSTANCE.setCardDetails(data);
    }

    private static NfcResultActivity start(String selfie, String error) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcResultActivity.class)
                .putExtra("selfie", selfie).putExtra("DATA", error);
        return Robolectric.buildActivity(NfcResultActivity.class, intent).setup().get();
    }

    /**
     * Children alternate label and value: even indexes end with "=", odd with "|", so two children
     * "Error" and "Chip read failed" give "Error=Chip read failed|".
     */
    private static String rows(NfcResultActivity activity) {
        ViewGroup info = activity.findViewById(R.id.textViewLicenseCardInfo);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < info.getChildCount(); i++) {
            text.append(((TextView) info.getChildAt(i)).getText()).append(i % 2 == 0 ? "=" : "|");
        }
        return text.toString();
    }

    /**
     * Returns the drawable resource id the ImageView was created from, as recorded by
     * Robolectric's shadow.
     */
    private static int image(NfcResultActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsCardAndPassingChecks() {
        card(true);
        NfcResultActivity activity = start("Facial Liveliness: live\nisMatch:true\n", null);
        assertEquals("ERIKSSON ANNA MARIA", ((TextView) activity.findViewById(R.id.fullName)).getText().toString());
        // The MRZ dates "850315" and "310101" are expected as 15-03-1985 and 01-01-2031, in
        // DD-MM-YYYY.
        assertEquals("Document signer (Ozone)=true|Country Signer (Ozone)=false|Gender=M|"
                + "Date of birth=15-03-1985|Nationality=UTO|Expiration date=01-01-2031|Document code=P|"
                + "Document type=P|Issuing state=UTO|Document number=L898902C3|Personal number=ZE184226B|",
                rows(activity));
        assertEquals(R.drawable.success, image(activity, R.id.authenticationImage));
        assertEquals(R.drawable.success, image(activity, R.id.livenessImage));
        assertEquals(R.drawable.success, image(activity, R.id.matchImage));
    }

    @Test
    public void resumingAgainShowsTheRowsOnce() {
        card(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcResultActivity.class);
        ActivityController<NfcResultActivity> controller = Robolectric.buildActivity(NfcResultActivity.class, intent).setup();
        String once = rows(controller.get());
        // Runs onResume a second time; rows built on resume must replace the earlier ones rather
        // than append to them.
        controller.pause().stop().restart().start().resume();
        assertEquals(once, rows(controller.get()));
    }

    @Test
    public void failingChecksShowFailed() {
        card(false);
        // Unlike the passing test, this text has no trailing newline, so the last line must still
        // be parsed.
        NfcResultActivity activity = start("Facial Liveliness: spoof\nisMatch:false", null);
        assertEquals(R.drawable.failed, image(activity, R.id.authenticationImage));
        assertEquals(R.drawable.failed, image(activity, R.id.livenessImage));
        assertEquals(R.drawable.failed, image(activity, R.id.matchImage));
    }

    @Test
    public void noCardShowsErrorAndDoneReturns12() {
        // With no card stored, the only row expected is the DATA extra under an "Error" label.
        NfcResultActivity activity = start(null, "Chip read failed");
        assertEquals("Error=Chip read failed|", rows(activity));
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.fullName).getParent();
        // The last child of the column holding fullName is taken to be the Done button; clicking
        // it must set result 12 and finish.
        column.getChildAt(column.getChildCount() - 1).performClick();
        assertEquals(12, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
