/*
 * Draws a face-positioning guide. It tints the whole view in the stroke color, then clears an oval
 * hole and draws corner brackets around it unless the surround is hidden, and finally strokes the
 * oval outline. The oval's bounds are cached in rect and computed lazily during onDraw. onLayout
 * and setVerticalOffset reset that cache so the next draw recomputes it from the current size and
 * offset.
 */
package com.jallelor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.jallelor.sdk.R;

//Draws an oval to facilitate positioning a users face prior to scanning
public class OvalView extends ViewGroup {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final String TAG = OvalView.class.getSimpleName();

    @SuppressWarnings("FieldCanBeLocal")
    private static final float PADDING_WIDTH = 4;

    /**
     * When true, onDraw keeps the full tint over the oval and skips the corner brackets; only the
     * outline is drawn on top.
     */
    private boolean hideSurround;
    private final Paint paint = new Paint();
    /**
     * Fills the whole view with the stroke color at alpha 50 of 255.
     */
    private final Paint paintTranslucent = new Paint();
    /**
     * Erases pixels under whatever it draws, whatever its color, because of the CLEAR transfer
     * mode set in the constructor.
     */
    private final Paint paintTransparent = new Paint();
    private static final float STROKE_WIDTH = 10;
    /**
     * Length in pixels of each arm of the L-shaped corner brackets.
     */
    private static final float CORNER_SIZE = 80;
    private int strokeColor;
    private RectF rect;
    /**
     * Fraction of the view height by which the oval is raised from its bottom-anchored position.
     */
    private float verticalOffset = 0.15f;

    public OvalView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A ViewGroup skips onDraw by default, so without this the oval would never appear.
        setWillNotDraw(false);

        strokeColor = getContext().getResources().getColor(R.color.jallelor__white);

        paintTransparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        // onDraw reapplies strokeColor to all three paints each time, so a redraw is enough to
        // pick up the new color.
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //Called as view size changes; the cached oval rect is recomputed on the next draw
        if (changed) {
            this.rect = null;
        }
    }

    public void setHideSurround(boolean hideSurround) {
        // No redraw is requested here, so the change shows on the next draw.
        this.hideSurround = hideSurround;
    }

    public void setVerticalOffset(float verticalOffset) {
        // An unchanged offset keeps the cached rect and avoids a redraw.
        if (verticalOffset != this.verticalOffset) {
            this.verticalOffset = verticalOffset;
            this.rect = null;
            // postInvalidate routes the redraw through the UI thread's queue, so this setter can
            // be called from another thread.
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(strokeColor);

        paintTranslucent.setStyle(Paint.Style.FILL);
        paintTranslucent.setColor(strokeColor);
        // setColor also sets the alpha from the color, so the alpha must be set after it.
        paintTranslucent.setAlpha(50);

        paintTransparent.setStyle(Paint.Style.FILL);
        paintTransparent.setColor(0x00000000);

        if (this.rect == null) {
            this.rect = getRectForOval();
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), paintTranslucent);

        if (!hideSurround) {
            // Punches the see-through oval out of the tint drawn just before.
            canvas.drawOval(this.rect, paintTransparent);
            // Each pair of lines forms an L at one corner of the oval's bounding box: a vertical
            // arm and a horizontal arm, each CORNER_SIZE long.
            canvas.drawLine(rect.left, rect.top, rect.left, rect.top + CORNER_SIZE, paint);
            canvas.drawLine(rect.left, rect.top, rect.left + CORNER_SIZE, rect.top, paint);
            canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - CORNER_SIZE, paint);
            canvas.drawLine(rect.left, rect.bottom, rect.left + CORNER_SIZE, rect.bottom, paint);
            canvas.drawLine(rect.right, rect.top, rect.right, rect.top + CORNER_SIZE, paint);
            canvas.drawLine(rect.right, rect.top, rect.right - CORNER_SIZE, rect.top, paint);
            canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - CORNER_SIZE, paint);
            canvas.drawLine(rect.right, rect.bottom, rect.right - CORNER_SIZE, rect.bottom, paint);
        }

        // The outline is drawn last so it sits over the cleared hole, and it is drawn even when
        // the surround is hidden.
        canvas.drawOval(this.rect, paint);
    }

    /**
     * Keeps a 3:4 width-to-height ratio. For a 1080x1920 view, height 1440 gives width 1080, which
     * is over 972 (90% of the width), so width becomes 972 and height 1296. Then left is 54 and
     * top is 1920-1296-288-54 = 282. The bottom gap therefore equals the side margin plus the
     * offset.
     */
    public RectF getRectForOval() {
        float height = 0.75f * getHeight();
        float width = height * 0.75f;

        if (width > 0.9f * getWidth()) {
            width = getWidth() * 0.9f;
            height = width / 0.75f;
        }

        float left = (getWidth() - width) / 2;
        float top = getHeight() - height - verticalOffset * getHeight() - left;
        return new RectF(left, top, left + width, top + height);
    }
}
