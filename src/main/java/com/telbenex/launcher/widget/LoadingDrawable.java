/*
 * Draws a row of evenly spaced white dots centred in the bounds, one at full strength and the rest
 * faint, and moves the lit dot one step every 300 ms while running. start schedules run through
 * the drawable's callback. run advances current, redraws and reschedules itself while running is
 * true. stop clears the flag and drops the pending step. Frames only advance once a callback is
 * set, since scheduleSelf goes through it.
 */
package com.telbenex.launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate loading drawable: a row of dots, one of them lit in turn.
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {
    private static final long FRAME_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotCount;
    private final float radius;
    private int current;
    private boolean running;

    /**
     * @param dotCount the number of dots
     * @param radiusDp the radius of a dot, in dp
     */
    public LoadingDrawable(Context context, int dotCount, int radiusDp) {
        this.dotCount = dotCount;
        // Converts dp to pixels once: 3 dp at density 2 gives a 6 px radius.
        this.radius = radiusDp * context.getResources().getDisplayMetrics().density;
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Dot centres sit four radii apart, and x is the leftmost centre that keeps the row
        // centred: with 3 dots and radius 6, gap is 24 and the centres fall at centerX - 24,
        // centerX and centerX + 24.
        float gap = radius * 4;
        float x = b.centerX() - gap * (dotCount - 1) / 2f;
        for (int i = 0; i < dotCount; i++) {
            paint.setAlpha(i == current ? 255 : 90);
            canvas.drawCircle(x + i * gap, b.centerY(), radius, paint);
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // With 3 dots, current cycles 0, 1, 2, 0.
        current = (current + 1) % dotCount;
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
