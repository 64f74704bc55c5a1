/*
 * Indents the first line of a paragraph by the width of a "N. " label and draws that label in the
 * margin; continuation lines get no margin.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

public class NumberedIndentSpan implements LeadingMarginSpan {
    public final int number;
    public final TextView textView;

    public NumberedIndentSpan(int number, TextView textView) {
        this.number = number;
        this.textView = textView;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        if (!first) return 0;
        Paint paint = textView.getPaint();
        // The width comes from the TextView's paint. Example: number 12 measures "12. ", and the
        // width is rounded to whole pixels.
        String textToMeasure = number + ". ";
        float textWidth = paint.measureText(textToMeasure);
        return Math.round(textWidth);
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        if (!first) return;
        String textToDraw = number + ". ";
        // For right-to-left text (dir below zero), x is the right edge, so the label is shifted
        // left by its own width to end at x.
        float drawX = dir < 0 ? x - paint.measureText(textToDraw) : x;
        canvas.drawText(textToDraw, drawX, baseline, paint);
    }
}
