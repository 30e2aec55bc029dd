/*
 * Paints shadow pieces on a Canvas. drawCorner fills an arc sector with a radial gradient, and
 * drawEdge fills a rectangle with a vertical linear gradient. setColor derives dark, medium and
 * light shades from one color by alpha, and both draw methods build a new shader from them on each
 * call, so a color change shows on the next draw. Both methods apply the caller's matrix inside
 * save/restore and resize the passed RectF in place.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    /**
     * These arrays are static and shared by all instances, so each draw call rewrites them just
     * before it builds its shader.
     */
    public static final int[] radialColors = new int[4];
    public static final float[] radialStops = new float[] {0f, 0f, 0.5f, 1f};
    public static final int[] linearColors = new int[3];
    public static final float[] linearStops = new float[] {0f, 0.5f, 1f};

    public final Path cornerPath = new Path();
    public Paint clearPaint = new Paint();
    public final Paint cornerShadowPaint;
    public final Paint cornerPaint = new Paint();

    public final Paint edgeShadowPaint;

    public int lightColor;
    public int mediumColor;
    public int darkColor;

    public ShadowPainter() { this(Color.BLACK); }
    public ShadowPainter(int color) {
        // setColor touches only cornerPaint and the color fields. cornerPaint is already set by
        // its initializer, while cornerShadowPaint is still null at this point.
        setColor(color);
        clearPaint.setColor(0);
        cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        // This copies cornerShadowPaint after setStyle, so the edge paint also gets the dither
        // flag and FILL.
        edgeShadowPaint = new Paint(cornerShadowPaint);
    }

    public Paint getCornerPaint() {
        return cornerPaint;
    }

    public void drawCorner(Canvas canvas, final Matrix matrix, RectF bounds, int cornerRadius, float startAngle, float sweepAngle) {
        // A negative sweep is drawn without clipping and with the gradient reversed.
        boolean drawInverse = sweepAngle < 0;
        Path cornerShadowPath = cornerPath;
        if (drawInverse) {
            radialColors[0] = 0;
            radialColors[1] = lightColor;
            radialColors[2] = mediumColor;
            radialColors[3] = darkColor;
        } else {
            cornerShadowPath.rewind();
            cornerShadowPath.moveTo(bounds.centerX(), bounds.centerY());
            cornerShadowPath.arcTo(bounds, startAngle, sweepAngle);
            cornerShadowPath.close();
            // Only the non-inverse branch grows the bounds outward by cornerRadius on each side.
            // For example, a 20x20 rect with cornerRadius 10 becomes 40x40.
            float inset = -cornerRadius;
            bounds.inset(inset, inset);

            radialColors[0] = 0;
            radialColors[1] = darkColor;
            radialColors[2] = mediumColor;
            radialColors[3] = lightColor;
        }
        float radius = bounds.width() / 2f;
        if (radius <= 0f) return;
        // The original arc edge lies at this fraction of the grown radius. For example, a 40-wide
        // rect with cornerRadius 10 gives radius 20, a first stop of 0.5 and a second stop of
        // 0.75.
        final float radialStopsA = 1f - (cornerRadius / radius);
        radialStops[1] = radialStopsA;
        radialStops[2] = radialStopsA + ((1f - radialStopsA) / 2f);
        Shader shader = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, radialStops, Shader.TileMode.CLAMP);

        cornerShadowPaint.setShader(shader);

        canvas.save();
        canvas.concat(matrix);
        // Stretches the circular gradient to the rect's aspect ratio. For example, 40 wide by 20
        // high gives a y scale of 0.5.
        canvas.scale(1f, bounds.height() / bounds.width());
        if (!drawInverse) {
            // Cuts out the original wedge, so the shadow lands only on the ring outside it.
            canvas.clipPath(cornerShadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(cornerShadowPath, clearPaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerShadowPaint);
        canvas.restore();
    }

    public void drawEdge(Canvas canvas, final Matrix matrix, RectF bounds, int cornerRadius) {
        // Together with the next line, this leaves the bottom where it was and moves the top up by
        // cornerRadius. For example, top 0 and bottom 10 with radius 4 become -4 and 10.
        bounds.bottom += cornerRadius;
        bounds.offset(0, -cornerRadius);
        linearColors[0] = lightColor;
        linearColors[1] = mediumColor;
        linearColors[2] = darkColor;
        Shader shader = new LinearGradient(
                bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);
        edgeShadowPaint.setShader(shader);

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, edgeShadowPaint);
        canvas.restore();
    }

    public void setColor(int color) {
        // All three shades come from the same input color through ColorUtils. cornerPaint takes
        // the dark one.
        darkColor = ColorUtils.setAlphaComponent(color, 68);
        mediumColor = ColorUtils.setAlphaComponent(color, 20);
        // Alpha 0 makes this shade fully transparent, so each gradient fades out at its light end.
        lightColor = ColorUtils.setAlphaComponent(color, 0);
        cornerPaint.setColor(darkColor);
    }
}
