/*
 * Turns a tap on a URL span into a call to the link callback with the span's URL. Pending input
 * events on the view are cancelled first, and a null callback makes the tap do nothing.
 */
package app.overlay;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class UrlClickSpan extends ClickableSpan {
	public static final String TAG = UrlClickSpan.class.getSimpleName();
	public final AppUtils.LinkCallback callback;
	public final URLSpan urlSpan;

	public UrlClickSpan(AppUtils.LinkCallback callback, URLSpan urlSpan) {
		this.callback = callback;
		this.urlSpan = urlSpan;
	}

	@Override
	public void onClick(View v) {
		String msg = "onClick span = " + urlSpan.getURL() + " callback = " + callback + " this = " + this;
		v.cancelPendingInputEvents();
		final AppUtils.LinkCallback cb = callback;
		if (cb != null) {
			cb.onLinkClicked(urlSpan.getURL());
		}
	}
}
