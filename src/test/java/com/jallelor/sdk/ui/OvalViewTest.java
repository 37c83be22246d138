/*
 * Checks that OvalView's drawn oval follows a resize. The view is drawn at portrait size, laid out
 * again as landscape and drawn again, and the oval of the second draw must equal getRectForOval.
 */
package com.jallelor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class OvalViewTest {

    private static RectF drawnOval(OvalView view) {
        Canvas canvas = new Canvas();
        view.onDraw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // The shadow canvas records every oval drawn, so index count - 1 is the one from this
        // onDraw.
        return shadow.getDrawnOval(shadow.getOvalPaintHistoryCount() - 1).oval;
    }

    @Test
    public void theOvalFollowsTheViewWhenItIsResized() {
        OvalView view = new OvalView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 720, 1280);
        // The first draw, at portrait size, leaves behind anything onDraw derives from the size,
        // which the landscape draw must not reuse.
        drawnOval(view);
        view.layout(0, 0, 1280, 720);
        assertEquals(view.getRectForOval(), drawnOval(view));
    }
}
