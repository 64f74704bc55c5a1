package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

/**
 * WebView that records the last time it was invalidated or laid out, so callers can wait for its
 * dimensions to settle before measuring.
 */
public class TrackingWebView extends WebView {

	public static final String TAG = TrackingWebView.class.getSimpleName();

	public final Handler handler;
	public long lastInvalidateTime = 0;

	public TrackingWebView(Context context) {
		super(context);
		handler = new Handler(Looper.getMainLooper());
	}

	public void postAfterInvalidate(Runnable runnable) {
		long delayForStableDimensions = 500;
		// Milliseconds since the last invalidate or layout; with no invalidate yet this is the
		// whole uptime, so the runnable runs at once.
		long delay = SystemClock.elapsedRealtime() - lastInvalidateTime;
		//Runs at once only if the view was not invalidated or laid out in the last 500 ms, otherwise waits a full 500 ms
		if (delay > delayForStableDimensions) {
			handler.post(runnable);
		} else {
			handler.postDelayed(runnable, delayForStableDimensions);
		}
	}

	//computeVerticalScrollRange() is protected method, so we expose it through this method
	public int getContentHeightFromScroll() {
		return computeVerticalScrollRange();
	}

	//computeHorizontalScrollRange() is protected method, so we expose it through this method
	public int getContentWidthFromScroll() {
		return computeHorizontalScrollRange();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Stamped after the super call, so the 500 ms window counts from the end of the
		// invalidate.
		lastInvalidateTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
		lastInvalidateTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
		lastInvalidateTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A layout pass also counts as a change in size, so it restarts the same window.
		lastInvalidateTime = SystemClock.elapsedRealtime();
	}
}
