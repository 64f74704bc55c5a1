/*
 * A text span that indents only the first line of each paragraph it covers, by indent pixels, and
 * draws nothing in the margin. The number of lines that get the margin comes from heightThreshold
 * divided by the view's current text size. A text-size change on the TextView therefore changes
 * that count on the next layout.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

public class HangingIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    public static final String TAG = HangingIndentSpan.class.getSimpleName();
    
    public final int indent;
    public final int heightThreshold;
    public final TextView textView;
    
    public HangingIndentSpan(TextView view, int indent, int heightThreshold) {
        this.indent = indent;
        this.heightThreshold = heightThreshold;
        textView = view;
    }
    
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
            int top, int baseline, int bottom, CharSequence text, int start, int end,
            boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? indent : 0;
    }

    /**
     * getTextSize returns a float, so the division is not truncated; for example, a
     * heightThreshold of 100 with a text size of 30 gives 3.33, which becomes 4 lines.
     */
    @Override
    public int getLeadingMarginLineCount() {
        // number of lines to which the margin applies;
        // rounded up so a partially covered line is indented too
        return (int) Math.ceil(heightThreshold / textView.getTextSize());
    }
}
