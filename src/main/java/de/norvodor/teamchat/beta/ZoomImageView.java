/*
 * An ImageView that fits its drawable inside the view and lets the user pinch-zoom, pan and
 * double-tap it. Touch events go to a scale detector and a gesture detector, whose callbacks
 * change zoom and the offsets tx and ty. apply() then rebuilds the image matrix as the fit scale
 * times zoom, followed by the clamped offsets. The placed flag is cleared by reset, by a size
 * change and by a null drawable, so the next apply centers the image again.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;
    /**
     * Multiplier on the fit scale, where 1 shows the whole image.
     */
    private float zoom = 1f;
    /**
     * Screen-pixel position of the image's top-left corner, reclamped on every apply.
     */
    private float tx, ty;
    private boolean placed;

    ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying it into zoom
                // accumulates the pinch.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent first,
                                              MotionEvent second,
                                              float distanceX,
                                              float distanceY) {
                // Panning only applies while zoomed in
                if (zoom <= 1.01f) return false;
                tx -= distanceX;
                ty -= distanceY;
                apply();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Beyond a small margin over fit, a double tap returns to fit; otherwise it zooms
                // to the fixed double-tap level around the tap point.
                if (zoom > 1.05f) reset();
                else zoomTo(ZoomMath.DOUBLE_TAP_ZOOM, event.getX(), event.getY());
                return true;
            }
            // Only a tap that is neither a pan, a pinch nor part of a double tap is a click.
            @Override public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }
        });
    }

    float zoom() { return zoom; }

    void reset() {
        zoom = 1f;
        placed = false;
        apply();
    }

    // Scale that fits the whole drawable into the view, or 0 if not yet measurable
    private float fit() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return 0f;
        return Math.min((float) width / drawable.getIntrinsicWidth(),
                (float) height / drawable.getIntrinsicHeight());
    }

    private void zoomTo(float requested, float focusX, float focusY) {
        float fit = fit();
        // Before layout, or without a drawable, there is no scale to zoom against, so the gesture
        // is dropped.
        if (fit == 0f) return;
        float next = ZoomMath.clampZoom(requested);
        // Example: offset 0, focus 100, scale doubling from 1 to 2 gives 100 - 100*2 = -100, so
        // image pixel 100 still lands at screen x 100.
        tx = ZoomMath.zoomAround(tx, focusX, fit * zoom, fit * next);
        ty = ZoomMath.zoomAround(ty, focusY, fit * zoom, fit * next);
        zoom = next;
        apply();
    }

    private void apply() {
        Drawable drawable = getDrawable();
        float fit = fit();
        if (drawable == null || fit == 0f) return;
        float scale = fit * zoom;
        float imageWidth = drawable.getIntrinsicWidth() * scale;
        float imageHeight = drawable.getIntrinsicHeight() * scale;
        if (!placed) {
            tx = (getWidth() - imageWidth) / 2f;
            ty = (getHeight() - imageHeight) / 2f;
            placed = true;
        }
        // Example: an image 2000 pixels wide in a 1000-pixel view keeps tx between -1000 and 0, so
        // no empty gap opens at either edge.
        tx = ZoomMath.clampOffset(tx, imageWidth, getWidth());
        ty = ZoomMath.clampOffset(ty, imageHeight, getHeight());
        // The translation is added after scaling, so tx and ty stay in screen pixels, not image
        // pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(tx, ty);
        setImageMatrix(matrix);
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable == null) {
            zoom = 1f;
            placed = false;
        }
        apply();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The fit scale depends on the view size, so the image is recentered for the new size.
        placed = false;
        apply();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (getParent() != null) {
            // While zoomed or pinching, the parent is kept from taking the gesture, so pans and
            // pinches are not stolen by a scrolling container.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1.01f || event.getPointerCount() > 1);
        }
        // Every touch is consumed here, so clicks are raised on confirmed single taps to keep click
        // listeners and accessibility working.
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }
}
