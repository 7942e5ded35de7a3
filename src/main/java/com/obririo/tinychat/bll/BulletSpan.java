package com.obririo.tinychat.bll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * A span that mimics the <code>&lt;ul&gt;</code> behavior of HTML,
 * displaying a bullet character followed by a clearly defined margin.
 * To use this span, attach it to the paragraph via
 * {@link android.text.Spannable#setSpan(Object, int, int, int)}.
 */
public class BulletSpan implements LeadingMarginSpan {

    private final int indent;
    private final int gap;

    public BulletSpan(int indent, int gap) {
        this.indent = indent;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean isFirstLine) {
        return indent + gap;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint,
                                  int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start,
                                  int end, boolean first, Layout layout) {
        // The bullet is drawn only on a paragraph's first line.
        if (first) {
            // The paint is shared with the text drawing, so its style is saved here and restored
            // after the bullet.
            Paint.Style style = paint.getStyle();

            paint.setStyle(Paint.Style.FILL);

            float wide = paint.measureText("• ");

            // Centres the bullet on x + indent. For example, indent 20, x 0 and width 10 give 15.
            // dir is -1 for right-to-left text, which mirrors the position.
            canvas.drawText("• ", x + indent * dir - wide / 2, bottom - paint.descent(), paint);

            paint.setStyle(style);
        }
    }
}
