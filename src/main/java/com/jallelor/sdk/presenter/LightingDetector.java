/*
 * Turns each camera frame into a lighting state. It takes the median grey level of the inner face
 * area and uses it to scale the lux value last pushed on the camera lux subject into a lux
 * estimate. From that estimate it derives a minimum face size, which every call returns. Exposure
 * lock and unlock requests are latched by the subscriptions and applied on the next detectLighting
 * call; the lock snapshot lets later frames ask for an unlock once the estimate drifts. States and
 * unlock requests go to two static subjects, and the latest values are kept for
 * getCaptureVariables.
 */
package com.jallelor.sdk.presenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jallelor.sdk.model.Parameters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONObject;

/**
 * This class implements the Lighting Detection. It uses the cached available camera
 * lux and the face luminance to determine various lighting states that depict
 * the exposure characteristics of the camera feed.
 */
class LightingDetector implements StateShard<LightingDetector.LightingDetectorStates> {

    private final static String TAG = LightingDetector.class.getSimpleName();
    private Parameters parameters;
    /**
     * Static, so every LightingDetector instance publishes on and is observed through the same
     * subject. The exposure unlock subject below is shared the same way.
     */
    private static PublishSubject<LightingDetectorStates> publishSubject = PublishSubject.create();
    private static PublishSubject<Boolean> exposureUnlockPublishSubject = PublishSubject.create();

    enum LightingDetectorStates {
        NONE, OVERBRIGHT, TOO_BRIGHT, TOO_BACKLIT, GOOD, MEDIUM
    }

    /**
     * cameraLuxEstimateAtExposureLock also serves as the lock flag: 0 means no lock snapshot is
     * held.
     */
    private double cameraLux = 0, cameraLuxEstimateAtExposureLock = 0, cachedCameraLuxEstimate = 0;
    private double cachedFaceLuminanceValue, cachedLoggingFaceLuminanceValue, cachedCameraLuxEstimateLogging, cachedFaceLuminanceValueAtExposureLock,
            cachedFaceLuminanceValueAtExposureUnlock, cachedCameraLuxEstimateAtExposureUnlock, cachedMinFaceSize;
    private ArrayList<Disposable> disposables = new ArrayList<>();
    /**
     * Set by the lock subscription and cleared by detectLighting, so a request takes effect on the
     * frame that follows it.
     */
    private boolean needsLockAtNextFrame = false, needsUnlockAtNextFrame = false;

    LightingDetector(Parameters parameters, PublishSubject<Double> cameraLuxUpdateSubject, PublishSubject<Boolean> lockExposureSubject) {
        this.parameters = parameters;
        // Lux updates are delivered on the Android main thread and only overwrite cameraLux. The
        // estimate is recomputed on the next frame.
        disposables.add(cameraLuxUpdateSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Double>() {
            @Override
            public void accept(Double value) throws Exception {
                LightingDetector.this.cameraLux = value;
            }
        }));

        disposables.add(lockExposureSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean lock) throws Exception {
                if (lock) {
                    // wait for the next frame
                    needsLockAtNextFrame = true;
                } else {
                    needsUnlockAtNextFrame = true;
                }
            }
        }));
    }

    /**
     * Disposes both subscriptions; the static subjects stay open for other instances.
     */
    void rxUnbind() {
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed())
                disposable.dispose();
        }
    }

    void updateParameters(double k , double n, double alpha, double b, double faceTooLargeThreshhold, double warnTooBrightThreshhold) {
        parameters.update(k, n, alpha, b, faceTooLargeThreshhold, warnTooBrightThreshhold);
    }

    /**
     * Returns the minimum valid face size on every path. The checks run in order: drift,
     * brightness, backlight, then GOOD or MEDIUM. At most one state is published per call, and the
     * drift branch publishes none, only an unlock request.
     */
    double detectLighting(Bitmap faceBitmap, RectF faceRect) {
        final int faceLuminanceValue = getFaceLuminanceValue(faceBitmap, faceRect);
        double cameraLuxEstimate = cachedCameraLuxEstimate;
        // A luminance of 0 means no usable face area, so the previous estimate is reused.
        if (faceLuminanceValue > 0)
            cameraLuxEstimate = getCameraLuxEstimate(faceLuminanceValue);

        cachedCameraLuxEstimate = cameraLuxEstimate;
        cachedFaceLuminanceValue = faceLuminanceValue;

        cachedLoggingFaceLuminanceValue = faceLuminanceValue;
        cachedCameraLuxEstimateLogging = cameraLuxEstimate;

        // A lock request waits until cameraLux is positive before the snapshot is taken.
        if (needsLockAtNextFrame && cameraLux > 0) {
            needsLockAtNextFrame = false;
            cameraLuxEstimateAtExposureLock = cameraLuxEstimate;
            cachedFaceLuminanceValueAtExposureLock = faceLuminanceValue;
        }
        // Handled after the lock step, so if both requests are pending the unlock wins and clears
        // the new snapshot. Zeroing cameraLux also makes new estimates 0 until the next lux update
        // arrives.
        if (needsUnlockAtNextFrame) {
            needsUnlockAtNextFrame = false;
            cachedFaceLuminanceValueAtExposureUnlock = cachedLoggingFaceLuminanceValue;
            cachedCameraLuxEstimateAtExposureUnlock = cachedCameraLuxEstimateLogging;
            cameraLuxEstimateAtExposureLock = cameraLux = 0;
        }

        // For example, with k 0.001 and n 0.2, an estimate of 900 lux gives 1.1. That reaches the
        // TOO_BRIGHT check below if the default minimum is lower than 1.1.
        final double minFaceSize = Math.max(Parameters.DEFAULT_MIN_VALID_FACE_SIZE, parameters.getK() * cameraLuxEstimate + parameters.getN());
        cachedMinFaceSize = minFaceSize;

        /*
        If the lux estimate has drifted too far from the value at exposure lock, request an exposure unlock.
        CameraLuxEstimateAtExposureLock is 0 while the exposure is not locked.
        */
        final double luxDrift = cameraLuxEstimate - cameraLuxEstimateAtExposureLock;
        // getThreshL is about -29.3% and getThreshU about +41.4% of the lock estimate. With a 100
        // lux snapshot, an estimate under about 70.7 or over about 141.4 requests an unlock, which
        // is a factor of the square root of 2 either way.
        if (cameraLuxEstimateAtExposureLock != 0 && (luxDrift < getThreshL() || luxDrift > getThreshU())) {
            getShouldExposureUnlockPublishSubject().onNext(true);
            return minFaceSize;
        }

        // The higher threshold is checked first, so 1.6 gives OVERBRIGHT and 1.2 gives TOO_BRIGHT.
        if (minFaceSize >= 1.5) {
            performAction(LightingDetectorStates.OVERBRIGHT);
            return minFaceSize;
        }
        if (minFaceSize >= 1) {
            performAction(LightingDetectorStates.TOO_BRIGHT);
            return minFaceSize;
        }

        // A null faceRect also means the luminance was 0 and the estimate came from the cache.
        if (faceRect == null) {
            // Without a face, judge backlighting from the frame borders
            if (getBacklitZoneValue(faceBitmap) > Parameters.BACKLIT_ZONE_VALUE_MAX && getMedian(faceBitmap, true) > 50) {
                performAction(LightingDetectorStates.TOO_BACKLIT);
                getShouldExposureUnlockPublishSubject().onNext(true);
                return minFaceSize;
            }
        } else {
            // With a face, a median grey level under 85 while camera lux is above b counts as
            // backlit. Both backlit branches also request an exposure unlock.
            if (faceLuminanceValue < 85 && cameraLux > parameters.getB()) {
                performAction(LightingDetectorStates.TOO_BACKLIT);
                getShouldExposureUnlockPublishSubject().onNext(true);
                return minFaceSize;
            }
        }

        // Estimates up to and including t1 give GOOD, and anything above gives MEDIUM; both are
        // truthy states.
        if (cameraLuxEstimate <= parameters.getT1()) {
            performAction(LightingDetectorStates.GOOD);
        } else {
            performAction(LightingDetectorStates.MEDIUM);
        }
        return minFaceSize;
    }

    @Override
    public void performAction(LightingDetectorStates action) {
        getPublishSubject().onNext(action);
    }

    @Override
    public PublishSubject<LightingDetectorStates> getPublishSubject() {
        return publishSubject;
    }

    PublishSubject<Boolean> getShouldExposureUnlockPublishSubject() {
        return exposureUnlockPublishSubject;
    }

    @Override
    public EnumSet<LightingDetectorStates> getAvailableActions() {
        return EnumSet.allOf(LightingDetectorStates.class);
    }

    @Override
    public LightingDetectorStates[] getTruthyState() {
        return new LightingDetectorStates[]{LightingDetectorStates.GOOD, LightingDetectorStates.MEDIUM};
    }

    private double getCameraLuxEstimate(double faceLuminanceValue) {
        // A face median of 128 makes the base (128 + 14) / 142 = 1, so the estimate equals
        // cameraLux for any alpha. With a positive alpha, darker faces scale the estimate down.
        return Math.pow((faceLuminanceValue + 14) / 142d, parameters.getAlpha()) * cameraLux;
    }


    private double getThreshL() {
        return (Math.pow(2, -0.5) - 1) * cameraLuxEstimateAtExposureLock;
    }

    private double getThreshU() {
        return (Math.pow(2, 0.5) - 1) * cameraLuxEstimateAtExposureLock;
    }

    private int getFaceLuminanceValue(Bitmap src, RectF rect) {
        // The negated comparisons also reject NaN sizes, not only sizes under 1 px.
        if (rect == null || !(rect.height() >= 1) || !(rect.width() >= 1))
            return 0;

        // The inner area drops a quarter of the width at each side and an eighth of the height at
        // top and bottom. A box (0, 0, 200, 160) becomes (50, 20, 150, 140).
        final float marginX = rect.width() / 4, marginY = rect.height() / 8;
        RectF faceBorder = new RectF(rect.left + marginX, rect.top + marginY, rect.left + marginX + rect.width() - marginX * 2,
                rect.top + marginY + rect.height() - marginY * 2);

        // Only the part of the inner face area inside the bitmap is cropped and measured; under
        // 1 px of it counts as no face.
        if (!faceBorder.intersect(0, 0, src.getWidth(), src.getHeight()) || !(faceBorder.width() >= 1) || !(faceBorder.height() >= 1))
            return 0;
        // The float bounds are truncated to ints for the crop.
        src = Bitmap.createBitmap(src,
                (int) faceBorder.left,
                (int) faceBorder.top,
                (int) faceBorder.width(),
                (int) faceBorder.height());

        // The grey pass draws onto the crop, so the caller's bitmap is left as it was.
        Canvas canvas = new Canvas(src);

        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        // Drawing the crop onto itself with zero saturation turns it grey, so red, green and blue
        // are equal before the median reads the blue channel.
        canvas.drawBitmap(src, 0, 0, paint);

        return getMedian(src, true);
    }

    /**
     * Builds a histogram of the blue channel, then walks the cumulative fraction minus 0.5. It
     * returns the bin just before the absolute value first rises. For four equally filled bins 0
     * to 3, the distances are 0.25, 0, 0.25, so 1 is returned. If the distance never rises across
     * all 256 bins, it returns -1.
     */
    private int getMedian(Bitmap src, boolean normalised) {
        int[] hist = new int[256];
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int pixel : pixels) {
            int colorValue = Color.blue(pixel);
            hist[colorValue]++;
        }

        double[] accHist = new double[256];
        double k = 0;
        for (int i = 0; i < 256; i++) {
            k += hist[i];
            accHist[i] = k;
        }
        double[] centredAccHist = new double[256];
        for (int i = 0; i < 256; i++) {
            if (normalised) {
                // normalised cumulative histogram, centred on the halfway point
                centredAccHist[i] = accHist[i] / k - 0.5;
            } else {
                centredAccHist[i] = accHist[i] - 0.5;
            }
        }
        // min starts at 1, above any normalised distance, so the first bin cannot trigger the
        // return.
        double min = 1;
        int median = 0;
        for (double d : centredAccHist) {
            double diffAbs = Math.abs(d);
            if (diffAbs > min)
                return median - 1;
            median++;
            min = diffAbs;
        }
        return -1;
    }

    /**
     * Average grey level of the top, left and right 50 pixel border strips of the
     * greyscaled, histogram-equalized bitmap. Input to this should be a faceless bitmap
     */
    private double getBacklitZoneValue(Bitmap source) {
        // A blank bitmap of the same size and config receives the grey copy, so nothing is drawn
        // on the source.
        Bitmap copy = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(copy);
        final Paint paint = new Paint();
        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        final ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(source, 0, 0, paint);

        int[] pixels = new int[copy.getWidth() * copy.getHeight()];
        copy.getPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
        int[] pixelsWithTheSameContrast = equalizeHist(pixels);
        // The equalized grey values are written back so the strips cut below read them.
        copy.setPixels(pixelsWithTheSameContrast, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());

        // The top strip spans the full width, and the side strips start below it so corner pixels
        // are counted once. The bitmap must be at least BZVAL_ZONE_WIDTH in both dimensions, or
        // createBitmap throws.
        Bitmap topStrip = Bitmap.createBitmap(copy, 0, 0, copy.getWidth(), Parameters.BZVAL_ZONE_WIDTH);
        Bitmap leftStrip = Bitmap.createBitmap(copy, 0, Parameters.BZVAL_ZONE_WIDTH, Parameters.BZVAL_ZONE_WIDTH, copy.getHeight() - Parameters.BZVAL_ZONE_WIDTH);
        Bitmap rightStrip = Bitmap.createBitmap(copy, copy.getWidth() - Parameters.BZVAL_ZONE_WIDTH, Parameters.BZVAL_ZONE_WIDTH, Parameters.BZVAL_ZONE_WIDTH, copy.getHeight() - Parameters.BZVAL_ZONE_WIDTH);

        int[] topPixels = new int[topStrip.getWidth() * topStrip.getHeight()];
        int[] leftPixels = new int[leftStrip.getWidth() * leftStrip.getHeight()];
        int[] rightPixels = new int[rightStrip.getWidth() * rightStrip.getHeight()];

        topStrip.getPixels(topPixels, 0, topStrip.getWidth(), 0, 0, topStrip.getWidth(), topStrip.getHeight());
        leftStrip.getPixels(leftPixels, 0, leftStrip.getWidth(), 0, 0, leftStrip.getWidth(), leftStrip.getHeight());
        rightStrip.getPixels(rightPixels, 0, rightStrip.getWidth(), 0, 0, rightStrip.getWidth(), rightStrip.getHeight());

        double sum = 0d;
        for (int pixel : topPixels) sum += Color.blue(pixel);
        for (int pixel : leftPixels) sum += Color.blue(pixel);
        for (int pixel : rightPixels) sum += Color.blue(pixel);
        // Dividing by the pixel count of all three strips gives a mean grey level from 0 to 255.
        return sum / ((topStrip.getWidth() * topStrip.getHeight()) + leftStrip.getWidth() * leftStrip.getHeight() + (rightStrip.getWidth() * rightStrip.getHeight()));
    }

    /**
     * Maps each grey level to its cumulative share of pixels, scaled to 0 to 255, and writes
     * opaque grey back into the same array. Pixels 0, 0, 100, 200 become 127, 127, 191, 255,
     * because 2 * 255 / 4 truncates to 127.
     */
    private int[] equalizeHist(int[] pixels) {
        int[] histogram = new int[256];

        for (int pixel : pixels) {
            int colorValue = Color.blue(pixel);
            histogram[colorValue]++;
        }

        float[] sum = new float[pixels.length];
        int accumulated = 0;

        for (int i = 0; i < 256; i++) {
            accumulated += histogram[i];
            // The 255L makes the product a long, so large pixel counts do not overflow int before
            // the division.
            sum[i] = accumulated * 255L / pixels.length;
        }

        for (int i = 0; i < pixels.length; i++) {
            int x = Color.blue(pixels[i]);
            x = (int) sum[x];
            pixels[i] = Color.argb(255, x, x, x);
        }

        return pixels;
    }

    /**
     * Collects the last frame's values. JSONObject.put rejects NaN and infinite doubles; if it
     * throws, the exception is printed and the keys added so far are returned.
     */
    JSONObject getCaptureVariables() {
        final JSONObject variables = new JSONObject();
        try {
            variables.put("time", System.currentTimeMillis());
            variables.put("clux", cameraLux);
            variables.put("cluxe", cachedCameraLuxEstimate);
            variables.put("cluxe0l", cameraLuxEstimateAtExposureLock);
            variables.put("cluxe0u", cachedCameraLuxEstimateAtExposureUnlock);
            variables.put("fval", cachedFaceLuminanceValue);
            variables.put("fval0l", cachedFaceLuminanceValueAtExposureLock);
            variables.put("fval0u", cachedFaceLuminanceValueAtExposureUnlock);
            variables.put("minface", cachedMinFaceSize);
            variables.put("maxface", Parameters.DEFAULT_MAX_FACE_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variables;
    }

    public Parameters getParameters() {
        return parameters;
    }
}
