/*
 * Robolectric tests for ScanInfo's "type" extra. For each type, only the matching panel among the
 * five may be visible. Pressing the next button inside a panel must return result 11 with the type
 * and finish.
 */
package com.belmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanInfoTest {
    private static final int[] PANELS = {R.id.documentFront, R.id.documentBack, R.id.health, R.id.mrz, R.id.selfie};

    private static ScanInfo start(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanInfo.class);
        if (type != null) intent.putExtra("type", type);
        return Robolectric.buildActivity(ScanInfo.class, intent).setup().get();
    }

    @Test
    public void eachTypeShowsOnlyItsPanel() {
        String[] types = {"document-front", "document-back", "health", "mrz", "selfie", "mrz-selfie", null};
        // Parallel to types: "mrz-selfie" expects the selfie panel, and null expects 0, which is
        // no panel id, so all five must be GONE.
        int[] shown = {R.id.documentFront, R.id.documentBack, R.id.health, R.id.mrz, R.id.selfie, R.id.selfie, 0};
        for (int i = 0; i < types.length; i++) {
            ScanInfo activity = start(types[i]);
            for (int panel : PANELS) {
                assertEquals(types[i] + " panel " + panel, panel == shown[i] ? View.VISIBLE : View.GONE,
                        activity.findViewById(panel).getVisibility());
            }
        }
    }

    @Test
    public void nextReturnsResult11WithType() {
        ScanInfo activity = start("health");
        ((ViewGroup) activity.findViewById(R.id.health)).getChildAt(1).performClick();
        assertEquals(11, shadowOf(activity).getResultCode());
        assertEquals("health", shadowOf(activity).getResultIntent().getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }
}
