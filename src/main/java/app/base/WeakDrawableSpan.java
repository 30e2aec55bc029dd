/*
 * Draws an image inside text while holding its drawable only through a weak reference, so the
 * drawable can be collected and rebuilt by getDrawable on next use. Both getSize and draw go
 * through getCachedDrawable. getSize reports the paint's own font metrics, so the line keeps the
 * text's height.
 */
package app.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {
    public WeakReference<Drawable> drawableRef;

    public final Drawable getCachedDrawable() {
        Reference<Drawable> wr = drawableRef;
        Drawable d = null;
        if (wr != null)
            d = wr.get();
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }
        return d;
    }

    public WeakDrawableSpan(Context context, int image) {
        super(context, image);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        // Aligns the drawable's bottom with the line bottom, shifts by half of intrinsic height
        // minus the ascent-to-descent span, then moves up 2 px. For example, bottom 50, bounds
        // bottom 40, height 40, descent 8 and ascent -30 give 10 + 1 - 2 = 9.
        int transY = bottom - b.getBounds().bottom;
        transY = transY + (b.getIntrinsicHeight() - paint.getFontMetricsInt().descent
                + paint.getFontMetricsInt().ascent) / 2;

        transY = transY - 2;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        // The width taken in the line is the drawable's right bound, not its intrinsic width.
        return rect.right;
    }
}
