/*
 * Checks Claim built from an empty Intent: how the flash code is kept across updates, the dpi
 * request parameter and the missing pin fallback.
 */
package com.jallelor.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.jallelor.sdk.hardware.DeviceProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {

    private final Claim claim = new Claim(new Intent());

    @Test
    public void flashCodeHasNoNullAndKeepsItsCodeOnAnotherUpdate() throws Exception {
        DeviceProfile oneExtraCapture = new DeviceProfile(null, null, null, 1, false, 1, 1);
        claim.update(new JSONObject("{\"message\": \"hi\"}"), oneExtraCapture);
        // With no flash_code in the response, the code is expected to be "00", with no "null" text
        // in it.
        assertEquals("00", claim.getFlashCode());
        claim.update(new JSONObject("{\"flash_code\": \"rgb\"}"), oneExtraCapture);
        claim.update(new JSONObject("{\"message\": \"again\"}"), oneExtraCapture);
        // The expected value is "0", then "rgb", then its last letter again; the later update that
        // has only a message must leave it unchanged.
        assertEquals("0rgbb", claim.getFlashCode());
    }

    @Test
    public void paramsSendTheDensityInDpi() {
        Context context = RuntimeEnvironment.getApplication();
        String dpi = claim.getParams(context, new Preferences(context)).get("dpi");
        // The expected value is read from the same display metrics, so the test holds for whatever
        // density Robolectric configures.
        assertEquals(String.valueOf(context.getResources().getDisplayMetrics().densityDpi), dpi);
    }

    @Test
    public void aClaimWithoutFallbacksHasNoPinFallback() {
        assertNull(claim.getPinFallback());
    }
}
