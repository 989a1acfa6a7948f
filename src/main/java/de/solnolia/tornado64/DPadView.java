package de.solnolia.tornado64;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DPadView extends View {
    public interface Listener { void onDPadChanged(boolean up, boolean down, boolean left, boolean right); }

    /**
     * Touches closer to the center than this fraction of the pad radius press no direction.
     */
    private static final float DEAD_ZONE = 0.25f;
    /**
     * tan(22.5°): the touch's angle picks one of eight equal sectors, four of them diagonals.
     */
    private static final float SECTOR = 0.4142f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean up, down, left, right;
    private Listener listener;

    public DPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) * 0.45f;
        float arm = radius / 3f;
        int base = isEnabled() ? Color.rgb(38, 42, 51) : Color.rgb(28, 31, 38);
        int pressed = isEnabled() ? Color.rgb(93, 73, 150) : base;

        // The center square, then each arm in its own colour so a pressed arm stands out.
        paint.setColor(base);
        canvas.drawRect(cx - arm, cy - arm, cx + arm, cy + arm, paint);
        paint.setColor(up ? pressed : base);
        canvas.drawRect(cx - arm, cy - radius, cx + arm, cy - arm, paint);
        paint.setColor(down ? pressed : base);
        canvas.drawRect(cx - arm, cy + arm, cx + arm, cy + radius, paint);
        paint.setColor(left ? pressed : base);
        canvas.drawRect(cx - radius, cy - arm, cx - arm, cy + arm, paint);
        paint.setColor(right ? pressed : base);
        canvas.drawRect(cx + arm, cy - arm, cx + radius, cy + arm, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int action = event.getActionMasked();
        // Releasing or cancelling frees every direction.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            update(false, false, false, false);
            performClick();
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking over the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);

            // Offsets are in pad radii, as in onDraw. An axis counts when the touch lies within
            // 67.5° of it, so a diagonal touch presses two directions.
            float limit = Math.min(getWidth(), getHeight()) * 0.45f;
            float dx = (event.getX() - getWidth() / 2f) / limit;
            float dy = (event.getY() - getHeight() / 2f) / limit;
            if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) {
                update(false, false, false, false);
                return true;
            }
            boolean vertical = Math.abs(dy) > Math.abs(dx) * SECTOR;
            boolean horizontal = Math.abs(dx) > Math.abs(dy) * SECTOR;
            update(vertical && dy < 0, vertical && dy > 0, horizontal && dx < 0, horizontal && dx > 0);
            return true;
        }

        // Other actions are consumed without changing the pad.
        return true;
    }

    private void update(boolean nu, boolean nd, boolean nl, boolean nr) {
        if (nu == up && nd == down && nl == left && nr == right) return;
        up = nu;
        down = nd;
        left = nl;
        right = nr;
        invalidate();
        if (listener != null) listener.onDPadChanged(up, down, left, right);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
