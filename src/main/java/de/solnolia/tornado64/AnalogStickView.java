/*
 * Draws a round pad with a knob and turns touches on it into a stick position inside the unit
 * circle. onTouchEvent maps the finger's offset from the centre into that vector, and update
 * stores it in x and y. update also redraws the view and reports the position to the listener.
 * onDraw reads the same x and y to place the knob. Lifting or cancelling the touch returns the
 * stick to (0, 0).
 */
package de.solnolia.tornado64;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnalogStickView extends View {
    public interface Listener { void onStick(float x, float y); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * x and y hold the current stick offset, with x² + y² never above 1. (0, 0) is the centre, and
     * positive y points down as in screen coordinates.
     */
    private float x;
    private float y;
    private Listener listener;

    public AnalogStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 0.42 factor matches the touch limit in onTouchEvent, so a finger on the drawn rim
        // maps to length 1.
        float radius = Math.min(getWidth(), getHeight()) * 0.42f;
        paint.setColor(isEnabled() ? Color.rgb(38, 42, 51) : Color.rgb(28, 31, 38));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.rgb(91, 99, 116));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);

        float knobRadius = radius * 0.38f;
        paint.setColor(isEnabled() ? Color.rgb(93, 73, 150) : Color.rgb(55, 58, 68));
        // The knob centre travels at most radius - knobRadius, so at length 1 its edge meets the
        // rim. Example: a 100 px view gives radius 42, knob 15.96, and travel 26.04.
        canvas.drawCircle(cx + x * (radius - knobRadius), cy + y * (radius - knobRadius), knobRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches on a disabled stick unconsumed.
        if (!isEnabled()) return false;

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            update(0, 0);
            performClick();
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // This keeps a scrolling parent from stealing the gesture during a drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);

            float limit = Math.min(getWidth(), getHeight()) * 0.42f;
            float dx = (event.getX() - getWidth() / 2f) / limit;
            float dy = (event.getY() - getHeight() / 2f) / limit;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Positions past the rim are clamped to length 1. Example: in a 200×200 view the limit
            // is 84, and a touch at (200, 100) gives dx ≈ 1.19, which is scaled back to 1.
            if (length > 1f) {
                dx /= length;
                dy /= length;
            }
            update(dx, dy);
            return true;
        }

        // Other actions, such as an extra pointer, are consumed without moving the stick.
        return true;
    }

    private void update(float nx, float ny) {
        x = nx;
        y = ny;
        invalidate();
        // The listener gets every update, including repeated identical moves.
        if (listener != null) listener.onStick(x, y);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
