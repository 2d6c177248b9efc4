/*
 * The text layout asks getLeadingMargin for the indent of each line and calls drawLeadingMargin so
 * the span can paint into that indent.
 */
package com.telbenex.launcher.theme.base.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet of a given radius and colour, followed by a gap, before the first line of a paragraph.
 */
public class ResizableBulletSpan implements LeadingMarginSpan {
    private final int radius;
    private final int gap;
    private final int color;

    public ResizableBulletSpan(int radius, int gap, int color) {
        this.radius = radius;
        this.gap = gap;
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Every line gets the same width, so wrapped lines stay aligned under the text; for
        // example, radius 6 and gap 10 give 22 pixels.
        return 2 * radius + gap;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        // Draws only on the line where the span starts, so a paragraph that wraps gets one bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = p.getStyle();
            int oldColor = p.getColor();
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            // dir gives the paragraph direction, so the centre sits radius pixels in from x on
            // either side. The paint's style and colour are restored afterwards because the same
            // paint goes on to draw the text.
            c.drawCircle(x + dir * radius, (top + bottom) / 2f, radius, p);
            p.setColor(oldColor);
            p.setStyle(style);
        }
    }
}
