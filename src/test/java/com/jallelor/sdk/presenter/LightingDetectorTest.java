/*
 * Checks LightingDetector on synthetic grey frames rendered with native graphics. frame builds an
 * ARGB bitmap whose level at each pixel comes from a function of x and y. Two tests feed a frame
 * with no face rect and read the first state the detector publishes, at 200 and 3000 pixels
 * square. A third passes a face rect that sticks out past the frame and reads the captured face
 * value.
 */
package com.jallelor.sdk.presenter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.jallelor.sdk.model.Parameters;
import com.jallelor.sdk.model.Preferences;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightingDetectorTest {

    private LightingDetector detector;

    @Before
    public void create() {
        detector = new LightingDetector(new Parameters(new Preferences(RuntimeEnvironment.getApplication())),
                PublishSubject.<Double>create(), PublishSubject.<Boolean>create());
    }

    /** A mutable grey frame whose level at (x, y) is given by level. */
    private static Bitmap frame(int width, int height, IntBinaryOperator level) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are row-major, so i % width is the column and i / width the row; with width
            // 200, i = 450 gives x 50, y 2.
            int v = level.applyAsInt(i % width, i / width);
            pixels[i] = Color.rgb(v, v, v);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Bright borders round a dark figure that covers under half the frame, its median bright. */
    private LightingDetector.LightingDetectorStates facelessBacklitFrame(int size) {
        // The dark block spans x from size/4 to 3size/4 and y from size/4 down. For size 200 that
        // is 100 by 150, or 15000 of 40000 pixels (37.5%), so the median level is the bright 200.
        Bitmap frame = frame(size, size, (x, y) -> x >= size / 4 && x < size * 3 / 4 && y >= size / 4 ? 30 : 200);
        // test() subscribes before detectLighting so the state it publishes is recorded.
        TestObserver<LightingDetector.LightingDetectorStates> states = detector.getPublishSubject().test();
        detector.detectLighting(frame, null);
        states.dispose();
        return states.values().get(0);
    }

    @Test
    public void facelessFrameWithBrightBordersIsBacklit() {
        assertEquals(LightingDetector.LightingDetectorStates.TOO_BACKLIT, facelessBacklitFrame(200));
    }

    @Test
    public void facelessNineMegapixelFrameWithBrightBordersIsBacklit() {
        // 3000 by 3000 is nine million pixels, the same layout at full camera size.
        assertEquals(LightingDetector.LightingDetectorStates.TOO_BACKLIT, facelessBacklitFrame(3000));
    }

    @Test
    public void faceLuminanceOfAFacePartlyOutsideTheFrameComesFromTheFacePartInside() {
        // Level rises with x: the inner face area left inside the frame is x 150 to 199.
        detector.detectLighting(frame(200, 200, (x, y) -> x), new RectF(100, 50, 300, 250));
        // With the level equal to x, the mean over x 150 to 199 is 174.5, within the tolerance of
        // 1.
        assertEquals(174, detector.getCaptureVariables().optDouble("fval"), 1);
    }
}
