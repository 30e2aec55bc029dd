package signature;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * The signature pad of the signature screen: it keeps every point drawn in points (a null ends a
 * stroke), so that a signature can be saved as points and drawn again point by point.
 */
public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {
    public ArrayList<SignaturePoint> points = new ArrayList<SignaturePoint>();

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    record(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    record(event.getX(), event.getY());
                    points.add(null);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws one saved point: the first point after a stroke's end starts a new stroke.
     */
    public void addPoint(SignaturePoint point) {
        boolean starts = lastPoint() == null;
        touch(starts ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, point.x, point.y);
    }

    /**
     * Ends the stroke that addPoint draws, as lifting the pen does.
     */
    public void endStroke() {
        SignaturePoint last = lastPoint();
        if (last != null) {
            touch(MotionEvent.ACTION_UP, last.x, last.y);
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (points != null) {
            points.clear();
        }
    }

    private SignaturePoint lastPoint() {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    private void record(float x, float y) {
        SignaturePoint last = lastPoint();
        if (last == null || last.x != x || last.y != y) {
            // The width counts up along the stroke: the encoded step of a point is never the 0 that ends a stroke.
            points.add(new SignaturePoint(x, y, last == null ? 0 : last.width + 1));

        }
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        onTouchEvent(event);
        event.recycle();
    }
}
