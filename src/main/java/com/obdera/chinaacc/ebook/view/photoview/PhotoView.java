/*
 * ImageView that draws through a matrix built from two parts. A base matrix fits and centres the
 * drawable in the view, and a supplementary matrix holds the user's zoom and pan. Pinch gestures
 * go through ScaleGestureDetector to zoomTo, while drags and taps go through GestureDetector.
 * Every change ends in apply, which combines both matrices into the image matrix. A new drawable
 * or a new frame calls fit, which rebuilds the base and discards any zoom or pan.
 */
package com.obdera.chinaacc.ebook.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先按控件大小居中适配，双指缩放、拖动，点击回调 OnViewTapListener
 */
public class PhotoView extends ImageView {

    /**
     * Fit-and-centre transform, rebuilt only by fit.
     */
    private final Matrix baseMatrix = new Matrix();

    /**
     * User zoom and pan, applied after the base and reset to identity by fit.
     */
    private final Matrix suppMatrix = new Matrix();

    /**
     * Reused holder for the combined matrix, so apply allocates nothing.
     */
    private final Matrix drawMatrix = new Matrix();

    private float minScale = 1.0f;

    private float maxScale = 3.0f;

    private PhotoViewListeners.OnViewTapListener viewTapListener;

    private final ScaleGestureDetector scaleDetector;

    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the image matrix set in apply.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The gesture's step factor is multiplied onto the current zoom. For example, zoom
                // 2 with factor 1.1 asks for 2.2, which zoomTo then limits.
                zoomTo(getScale() * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are previous minus current position, so they are negated to
                // move the image with the finger.
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setOnViewTapListener(PhotoViewListeners.OnViewTapListener listener) {
        this.viewTapListener = listener;
    }

    /** 当前放大倍数（相对适配大小） */
    public float getScale() {
        float[] v = new float[9];
        suppMatrix.getValues(v);
        // Only the supplementary matrix's X scale is read. It equals the zoom because every
        // scaling here is uniform, translations leave it unchanged and nothing rotates.
        return v[Matrix.MSCALE_X];
    }

    /** 以 (focalX, focalY) 为中心缩放到 scale 倍，限制在最小和最大倍数之间 */
    public void zoomTo(float scale, float focalX, float focalY) {
        // The request is clamped to the min and max; with the defaults, 5 becomes 3 and 0.5
        // becomes 1.
        scale = Math.max(minScale, Math.min(maxScale, scale));
        // postScale multiplies onto the existing scale, so the ratio of target to current is
        // applied: at zoom 2, zoomTo(3) scales by 1.5.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focalX, focalY);
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // fit runs after super, so getDrawable already returns the new drawable.
        fit();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // fit runs on every call, so a re-layout also discards the current zoom and pan.
        fit();
        return changed;
    }

    /** 图片按控件大小居中适配，缩放复位 */
    private void fit() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        // Without a drawable, a laid-out width or a positive intrinsic size, the base stays
        // identity and the image is drawn unscaled from the top-left corner.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // The smaller ratio keeps the whole image inside the view. For example, a 200x100
            // image in a 400x400 view gives min(2, 4) = 2, so it is drawn at 400x200.
            float s = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
            baseMatrix.postScale(s, s);
            // The leftover space is split evenly. In that example the x offset is (400 - 400) / 2
            // = 0 and the y offset is (400 - 200) / 2 = 100.
            baseMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2,
                    (getHeight() - d.getIntrinsicHeight() * s) / 2);
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the base first and then the user transform, so zoom focal points and
        // drags act in view coordinates.
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims every touch sequence, so both detectors receive the follow-up move
        // and up events.
        return true;
    }
}
