/*
 * Draws either the newest video frame from emulator memory or two centered status lines on a dark
 * background. refreshFrom copies pixels into a fixed ARGB buffer, checks the packed width and
 * height it gets back, moves the pixels into a Bitmap that is reused while the size stays the
 * same, and then triggers a redraw. onDraw scales the bitmap to fit the view at its own aspect
 * ratio and writes the frame-source text under it. When there is no valid frame, it shows the
 * title and subtitle that setStatus set instead.
 */
package de.solnolia.tornado64;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class N64Screen extends View {
    public N64Screen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * A buffer sized for the largest frame, reused on every refresh so no new array is needed per
     * frame.
     */
    private final int[] frame = new int[N64Emulator.SCREEN_WIDTH * N64Emulator.SCREEN_HEIGHT];
    private Bitmap bitmap;
    private int frameWidth;
    private int frameHeight;
    private boolean frameValid;
    private String frameInfo = "";
    private String title = "Tornado64 v0.20";
    private String subtitle = "Load ROM – CPU/RDP initialization";

    public void setStatus(String title, String subtitle) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        invalidate();
    }

    /**
     * Returns true only when a new frame reached the bitmap; every failure path clears frameValid
     * so onDraw shows the status text instead.
     */
    public boolean refreshFrom(N64Memory memory) {
        if (memory == null) {
            frameValid = false;
            invalidate();
            return false;
        }
        // The return value is read as width in the high 16 bits and height in the low 16 bits, and
        // 0 means no frame.
        int packed = memory.copyVideoFrameArgb(frame, N64Emulator.SCREEN_WIDTH, N64Emulator.SCREEN_HEIGHT);
        if (packed == 0) {
            frameValid = false;
            invalidate();
            return false;
        }
        int w = (packed >>> 16) & 0xffff;
        int h = packed & 0xffff;
        // Rejects sizes that would not fit in the pixel buffer before setPixels reads w*h entries.
        if (w <= 0 || h <= 0 || w * h > frame.length) {
            frameValid = false;
            invalidate();
            return false;
        }
        // A new bitmap is made only when the size changes, otherwise the old one is overwritten.
        if (bitmap == null || frameWidth != w || frameHeight != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frameWidth = w;
            frameHeight = h;
        }
        bitmap.setPixels(frame, 0, w, 0, 0, w, h);
        frameInfo = memory.lastVideoSource();
        frameValid = true;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(5, 11, 24));
        if (frameValid && bitmap != null) {
            // Math.max(1, …) keeps a zero height from dividing by zero before layout.
            float srcAspect = (float) frameWidth / Math.max(1, frameHeight);
            float dstAspect = (float) getWidth() / Math.max(1, getHeight());
            int left = 0;
            int top = 0;
            int right = getWidth();
            int bottom = getHeight();
            // For a 1080x1920 view and a 320x240 frame, the view is narrower (0.5625 vs 1.333), so
            // height = round(1080/1.333) = 810 and top = (1920−810)/2 = 555.
            if (dstAspect > srcAspect) {
                int w = Math.round(getHeight() * srcAspect);
                left = (getWidth() - w) / 2;
                right = left + w;
            } else {
                int h = Math.round(getWidth() / srcAspect);
                top = (getHeight() - h) / 2;
                bottom = top + h;
            }
            Rect dst = new Rect(left, top, right, bottom);
            canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFakeBoldText(false);
            paint.setTextSize(Math.max(10, getWidth() / 42f));
            paint.setColor(Color.argb(220, 235, 241, 250));
            // The baseline sits 10 px above the bottom edge but never above y = 16.
            canvas.drawText(frameInfo, 8, Math.max(16, getHeight() - 10), paint);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.rgb(236, 241, 250));
            paint.setTextSize(Math.max(18, getWidth() / 18f));
            paint.setFakeBoldText(true);
            // The title sits just above the vertical center and the subtitle 28 px below it, both
            // centered horizontally because of Align.CENTER.
            canvas.drawText(title, getWidth() / 2f, getHeight() / 2f - 8, paint);
            paint.setFakeBoldText(false);
            paint.setColor(Color.rgb(159, 178, 211));
            paint.setTextSize(Math.max(11, getWidth() / 31f));
            canvas.drawText(subtitle, getWidth() / 2f, getHeight() / 2f + 28, paint);
        }
    }
}
