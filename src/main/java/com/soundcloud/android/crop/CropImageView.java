/*
 * Image view that draws crop highlight rectangles over the image and lets the user move or resize
 * them by touch. Every pan, zoom or layout change of the image is copied into each highlight's
 * matrix, so the rectangles stay over the same image area. When a drag ends, the view zooms toward
 * the highlight and pans until it lies inside the view.
 */
package com.soundcloud.android.crop;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CropImageView extends ImageViewTouchBase {

    public ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();
    public HighlightView activeHighlight;
    public float lastTouchX;
    public float lastTouchY;
    public int activeMode;
    public int pointerId;
    /**
     * This must be the owning CropImageActivity before any touch arrives, since onTouchEvent casts
     * it to that type.
     */
    public Context context;

    public CropImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void postTranslate(float distanceX, float distanceY) {
        super.postTranslate(distanceX, distanceY);

        for (HighlightView hv : highlightViews) {
            // Each highlight shifts by the same amount as the image so it stays over the same
            // pixels.
            hv.matrix.postTranslate(distanceX, distanceY);
            hv.invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmapDisplayed.getBitmap() != null) {
            for (HighlightView hv : highlightViews) {
                // The matrices are reset, and the focused highlight re-zoomed, only while a bitmap
                // is shown.
                hv.matrix.set(getUnrotatedMatrix());
                hv.invalidate();
                if (hv.hasFocus()) {
                    zoomToHighlight(hv);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While isSaving() returns true, touches are not consumed.
        if (((CropImageActivity) context).isSaving()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (HighlightView hv : highlightViews) {
                    // The first highlight that reports a hit takes the gesture; the break leaves
                    // the loop, so later highlights are not tested.
                    final int edge = hv.getHit(event.getX(), event.getY());
                    // 1 means the touch missed this highlight
                    if (edge != 1) {
                        activeMode = edge;
                        activeHighlight = hv;
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        pointerId = event.getPointerId(event.getActionIndex());
                        // 32 means the whole highlight is dragged
                        activeHighlight.setMode((edge == 32)
                                ? HighlightView.ModifyMode.Move
                                : HighlightView.ModifyMode.Grow);
                        break;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (activeHighlight != null) {
                    // Releasing the touch zooms to the dragged highlight and clears its mode;
                    // center() runs even when no highlight was active.
                    zoomToHighlight(activeHighlight);
                    activeHighlight.setMode(HighlightView.ModifyMode.None);
                }
                activeHighlight = null;
                center();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeHighlight != null) {
                    // we only update the move/grow state when we are actually
                    // moving an object around
                    if (event.getPointerId(event.getActionIndex()) == pointerId) {
                        // Deltas are measured from the previous move event, so each call gets only
                        // the step since the last one; moves from another pointer id are ignored.
                        activeHighlight.handleMotion(activeMode, event.getX() - lastTouchX, event.getY() - lastTouchY);
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }
                }
                if (getScale() == 1F) {
                    center();
                }
                return true;
        }

        return true;
    }

    @Override
    public void zoomTo(float scale, float centerX, float centerY) {
        super.zoomTo(scale, centerX, centerY);
        for (HighlightView hv : highlightViews) {
            hv.matrix.set(getUnrotatedMatrix());
            hv.invalidate();
        }
    }

    public void add(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    public final void zoomToHighlight(HighlightView hv) {
        final Rect rect = hv.drawRect;
        final float width = rect.width();
        final float height = rect.height();
        final float thisWidth = getWidth();
        final float thisHeight = getHeight();
        // The target scale makes the highlight fill 60% of the view along the tighter axis, and it
        // never goes below 1. Example: a 1000x800 view, a 500x200 rectangle and scale 1 give
        // min(1.2, 2.4) = 1.2.
        float zoom = Math.min(thisWidth / width * .6F, thisHeight / height * .6F) * getScale();
        zoom = Math.max(1F, zoom);
        // The view zooms only when the change exceeds 10% of the target. From 1 to 1.2 the ratio
        // is 0.2/1.2 ≈ 0.17, so it zooms about the crop centre mapped to screen.
        if ((Math.abs(zoom - getScale()) / zoom) > .1) {
            float[] coordinates = {hv.cropRect.centerX(), hv.cropRect.centerY()};
            getUnrotatedMatrix().mapPoints(coordinates);
            zoomTo(zoom, coordinates[0], coordinates[1], 300F);
        }

        keepHighlightInView(hv);
    }

    public final void keepHighlightInView(HighlightView hv) {
        Rect rect = hv.drawRect;

        int panDeltaX1 = Math.max(0, getLeft() - rect.left);
        int panDeltaX2 = Math.min(0, getRight() - rect.right);

        int panDeltaY1 = Math.max(0, getTop() - rect.top);
        int panDeltaY2 = Math.min(0, getBottom() - rect.bottom);

        // Left and top overflow take priority over right and bottom; e.g. rect.left of -30 with
        // getLeft() of 0 pans 30 to the right.
        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            panBy(panDeltaX, panDeltaY);
        }
    }
}
