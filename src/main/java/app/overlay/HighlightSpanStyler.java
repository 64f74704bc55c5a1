/*
 * Highlights a character range of a TextView with a yellow background.
 */
package app.overlay;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

class HighlightSpanStyler extends RecentItem.SpanAction {

	private final RecentItem owner;

	HighlightSpanStyler(RecentItem pageRenderer) {
		pageRenderer.super();
		this.owner = pageRenderer;
	}

	@Override
	public void apply(TextView view, int start, int end) {
		// The view's text must be a SpannedString, or this cast throws; it is copied into a
		// mutable SpannableString so that a span can be added.
		final SpannedString spannedString = (SpannedString) view.getText();
		final SpannableString string = new SpannableString(spannedString);
		string.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		view.setText(string);
	}
}
