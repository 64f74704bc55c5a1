/*
 * When applied to a range, paints that text white on black, then asks the owning item to highlight
 * each hidden range recorded in the layout info in black.
 */
package app.overlay;

import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.List;

public class HighlightSpanner extends RecentItem.SpanAction {
	public final RecentItem.TextLayoutInfo highlights;
	public final RecentItem owner;

	@Override
	public void apply(TextView view, int s, int e) {

		// The cast requires that the view currently holds a SpannedString.
		SpannedString spannedString = (SpannedString) view.getText();
		SpannableString spannableString = new SpannableString(spannedString);

		spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), s, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new BackgroundColorSpan(Color.BLACK),
				s, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		view.setText(spannableString);

		List<Point> hiddenRanges = highlights.hiddenSpans;

		if (hiddenRanges != null) {
			for (Point range : hiddenRanges) {
				// Each Point holds a start offset in x and an end offset in y; these run after
				// setText so they layer over the new spans.
				owner.highlightRange(view, range.x, range.y, Color.BLACK);
			}
		}

	}

	public HighlightSpanner(RecentItem owner, RecentItem.TextLayoutInfo highlights) {
		// SpanAction is an inner class of RecentItem, so it needs an enclosing instance.
		owner.super();

		this.owner = owner;
		this.highlights = highlights;
	}
}
