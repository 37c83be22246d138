package com.belmenix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanInfoTest {
    @Test
    public void showsPanelForType() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanInfo.class).putExtra("type", "mrz-selfie");
        ScanInfo activity = Robolectric.buildActivity(ScanInfo.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selfie).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mrz).getVisibility());
    }
}
