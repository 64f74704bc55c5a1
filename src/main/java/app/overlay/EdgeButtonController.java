/*
 * Controls a floating edge button in an overlay window, where a drag away from the edge longer
 * than 80 dp starts a screenshot capture. onTouch switches between an idle and a touched state,
 * deforms the button while the finger moves, and on a long enough release hides the overlay and
 * hands DelayedCaptureRunnable to the button. That runnable arms a five-second hide timer and
 * calls launchCapture with a HideRunnable. The capture service or the timer then uses that
 * HideRunnable to make the button visible again on the main thread. The landscape flag that
 * chooses the drag axis is set only by positionByPercent, so positioning must run before swipes
 * are judged correctly.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalnonia.dalnonia.ScreenshotCaptureService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class EdgeButtonController implements View.OnTouchListener {

	public final static String TAG = EdgeButtonController.class.getSimpleName();

	public final FloatingEdgeView floatingButton;
	public final float density;
	/**
	 * Pending timer that shows the button again. Only one is kept: a new one replaces the old one
	 * only after the old one is cancelled.
	 */
	public HideTimerTask hideTask;

	/**
	 * Stays false until positionByPercent runs, so until then only horizontal drags count.
	 */
	public boolean landscape = false;

	/**
	 * Buffer reused on each down event to hold the real screen size for the off-screen check.
	 */
	public final Point screenSize = new Point();
	public final WeakReference<ConstraintLayout> overlayRef;
	public final WindowManager windowManager;
	public final WindowManager.LayoutParams layoutParams;
	public final Handler handler;

	private static final int STATE_IDLE = 0;
	private static final int STATE_TOUCHED = 1;
	/**
	 * Takes only STATE_IDLE or STATE_TOUCHED; any other value makes onTouch absorb every event.
	 */
	public int touchState = STATE_IDLE;
	/**
	 * Raw screen coordinates of the down event that entered the touched state; later moves and the
	 * release measure distance from them.
	 */
	public float downX;
	public float downY;

	public EdgeButtonController(WindowManager windowManager, WindowManager.LayoutParams layoutParams, FloatingEdgeView floatingButton,
	                            WeakReference<ConstraintLayout> overlayRef, WeakReference<Runnable> viewHolder, boolean landscape) {
		this.windowManager = windowManager;
		this.layoutParams = layoutParams;
		this.floatingButton = floatingButton;
		// Converts dp to pixels; at density 3, for example, the 80 dp swipe threshold becomes 240
		// px.
		density = floatingButton.getResources().getDisplayMetrics().density;
		floatingButton.setFloatingButtonOnTouchListener(this);
		this.overlayRef = overlayRef;
		handler = new Handler(Looper.getMainLooper());
		View frag = this.overlayRef.get();
		if (frag != null) {
			// Lets the Back key close the overlay while it has focus.
			frag.setOnKeyListener(new BackKeyListener(this));
		}

		Context context = floatingButton.getContext();

		// Below API 23, a capture in mode 2 starts straight from the constructor with no hide
		// runnable.
		if (Build.VERSION.SDK_INT < 23) {
			launchCapture(context, null, 2);
		}
	}

	/**
	 * Consumes only the release of Back and posts hideOverlay to the main thread; if the
	 * controller has been collected, the key passes through.
	 */
	public static final class BackKeyListener implements View.OnKeyListener {

		public final WeakReference<EdgeButtonController> outerRef;

		public BackKeyListener(EdgeButtonController outer) {this.outerRef = new WeakReference<>(outer);}

		@Override
		public boolean onKey(final View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				final EdgeButtonController outer = outerRef.get();
				if (outer != null) {
					Analytics.logAnalyticsClick(v.getContext().getApplicationContext(), "obpedgemenu");
					outer.handler.post(outer::hideOverlay);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Runs on the timer's thread; HideRunnable itself switches to the main thread.
	 */
	public static final class HideTimerTask extends TimerTask {

		public final HideRunnable target;

		public HideTimerTask(HideRunnable target) {
			this.target = target;
		}

		@Override
		public void run() {
			target.run();
		}
	}

	/**
	 * Given to both the timer and the capture service, so it can run twice; a second run only
	 * shows an already visible button.
	 */
	public static final class HideRunnable implements Runnable {
		public WeakReference<EdgeButtonController> outerRef;
		public final Handler handler;

		public HideRunnable(EdgeButtonController outer) {
			this.outerRef = new WeakReference<>(outer);
			handler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void run() {
			// View changes must happen on the main thread, and timer callbacks arrive on another
			// thread.
			handler.post(() -> {
				EdgeButtonController outer = outerRef.get();
				if (outer == null) return;
				cancelHideAndShow(outer);
			});
		}
	}

	/**
	 * Cancels any pending hide timer and clears it so a later call does not cancel it again, then
	 * makes the button visible.
	 */
	public static void cancelHideAndShow(EdgeButtonController edgePanel) {
		final TimerTask timerTask = edgePanel.hideTask;
		if (timerTask != null) {
			timerTask.cancel();
			edgePanel.hideTask = null;
		}

		final View floatingButton = edgePanel.floatingButton;
		if (floatingButton != null) {
			floatingButton.setVisibility(View.VISIBLE);
		}
	}

	public static final class DelayedCaptureRunnable implements Runnable {
		public final WeakReference<EdgeButtonController> outerRef;

		public DelayedCaptureRunnable(EdgeButtonController outer) {
			this.outerRef = new WeakReference<>(outer);
		}

		@Override
		public void run() {
			final EdgeButtonController outer = outerRef.get();
			if (outer != null) {
				final FloatingEdgeView floatingButton = outer.floatingButton;
				if (floatingButton != null) {
					// Drops an older timer so only the new one can fire.
					final TimerTask hideTask = outer.hideTask;
					if (hideTask != null) {
						hideTask.cancel();
						outer.hideTask = null;
					}
					HideRunnable hideRunnable = new HideRunnable(outer);
					HideTimerTask timerTask = new HideTimerTask(hideRunnable);
					outer.hideTask = timerTask;
					// Fallback: if the capture never calls the hide runnable, the button still
					// reappears after 5000 ms.
					TimerService.timer.schedule(timerTask, 5000);

					// Mode 1 is the swipe-triggered capture, which passes the hide runnable to the
					// service.
					outer.launchCapture(floatingButton.getContext(), hideRunnable, 1);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While idle, a down starts tracking and other non-up events are consumed; an up falls
		// through to the reset at the end.
		if(touchState == STATE_IDLE) {
			//if the button is off screen, move it to the touch position
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchState = STATE_TOUCHED;
				AppUtils.getRealMetrics(windowManager, screenSize);
				// A stored window position outside the real screen is moved to the touch point;
				// the window itself is not updated here.
				if (layoutParams.x < 0 || layoutParams.y < 0 || layoutParams.x > screenSize.x || layoutParams.y > screenSize.y) {
					layoutParams.x = (int) event.getRawX();
					layoutParams.y = (int) event.getRawY();
				}
				final int edgeStartX = layoutParams.x;
				final int edgeStartY = layoutParams.y;
				downX = event.getRawX();
				downY = event.getRawY();
				long start = SystemClock.elapsedRealtime();
				return true;
			}
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
		} else if (touchState == STATE_TOUCHED) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					//do nothing
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					// Deformation follows the absolute distance from the down point on both axes.
					final float dx = Math.abs(event.getRawX() - downX);
					final float dy = Math.abs(event.getRawY() - downY);
					floatingButton.setDeformation(dx, dy);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					final float dx = Math.abs(event.getRawX() - downX);
					final float dy = Math.abs(event.getRawY() - downY);

					// Example at density 2.75: the threshold is 220 px, so in portrait a 250 px
					// horizontal drag triggers but a 500 px vertical one does not.
					final float threshold = 80 * density;
					boolean shouldLaunchCapture =
						  landscape && dy > threshold
							|| !landscape && dx > threshold;
					if (shouldLaunchCapture) {

						String msg2 = "click x = " + (int) event.getRawX() + " y = " + (int) event.getRawY()
							  + " dx = " + (int) dx + " dy = " + (int) dy;
						Analytics.logEdge(floatingButton.getContext(), msg2);
						boolean displayOK = false;

						// A capture needs a window manager and a valid default display; otherwise
						// an exception is logged and the gesture just resets.
						if (windowManager != null && floatingButton != null) {
							final Display display = windowManager.getDefaultDisplay();
							if (display == null || !display.isValid()) {
								Exception e = new IllegalStateException("display is null for snapline edge");
								CrashLogger.logException(e, TAG, "onClick for edge bar", null);
							} else {
								displayOK = true;
							}
						}
						if (displayOK) {
							Context context = floatingButton.getContext();
							// The counter is stored as a decimal string, and a missing value
							// counts as 0, so the first swipe stores "1"; a non-numeric value
							// would throw here.
							String prefs = Preferences.getPref(context, "edge_counter");
							int times = 0;
							if (null != prefs) {
								times = Integer.parseInt(prefs);
							}
							String newPref = String.valueOf(++times);
							Preferences.setSharedPrefValue(context, "edge_counter", newPref, false, false);

							// The capture is deferred to the button's callback instead of starting
							// here; edge_ob_mode is then stored as false and the overlay is
							// hidden.
							floatingButton.setVisibilityAndCallbackWhenGone(new DelayedCaptureRunnable(this));
							Preferences.putPref(floatingButton.getContext(), "edge_ob_mode", String.valueOf(false));
							ConstraintLayout frag = overlayRef.get();
							if (frag != null) {
								frag.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					// A cancel ends the gesture without a capture.
					break;
				}
				default: {
					// Other actions are consumed without ending the gesture.
					return true;
				}
			}
		} else {
			//absorb event
			return true;
		}
		// Reached after UP or CANCEL, whether or not a capture started, and after UP while idle; the
		// deformation is cleared and the state goes back to idle.
		floatingButton.setDeformation(0, 0);
		touchState = STATE_IDLE;
		return true;
	}

	/**
	 * Places the button on the right edge in portrait or the bottom edge in landscape, at edgeYPos
	 * percent of the longer side. Example: a 1080x2400 portrait display with 50 gives y = 1200 and
	 * x = 1080 minus the float offset.
	 */
	public final void positionByPercent(int edgeYPos) {
		if (floatingButton == null) return;
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		final Display display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		landscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

		int maxLength = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		// The percentage is applied to the longer side in both orientations, so in landscape it
		// runs along the width.
		int newPos =  (int) ((edgeYPos / 100f) * maxLength);

		if (landscape) {
			layoutParams.x = newPos;
			int yPos = (int) FloatingEdgeView.Companion.getFloatPx(density);
			layoutParams.y = displayMetrics.heightPixels - yPos;
		} else {
			int xPos = (int) FloatingEdgeView.Companion.getFloatPx(density);
			layoutParams.x = displayMetrics.widthPixels - xPos;
			layoutParams.y = newPos;
		}
		windowManager.updateViewLayout(floatingButton, layoutParams);
	}

	/**
	 * Focus is cleared before hiding, so the Back key listener no longer receives keys.
	 */
	public final void hideOverlay() {
		ConstraintLayout frag = overlayRef.get();
		if (frag != null) {
			frag.clearFocus();
			frag.setVisibility(View.GONE);
		}
	}

	public void refreshPosition() {
		if (floatingButton == null) return;
		Context context = floatingButton.getContext();
		// The percentage is read from stored preferences on every call, so a saved change applies
		// here.
		int edgeY = Preferences.getEdgeYPos(context.getApplicationContext());
		positionByPercent(edgeY);
	}

	/**
	 * Passes the application context, the mode, the button's launch animation rect and
	 * hideRunnable to the capture service; hideRunnable may be null, as it is for the
	 * constructor's call.
	 */
	public final void launchCapture(Context context, Runnable hideRunnable,
	                                int mode) {
		Point displaySize = new Point();
		AppUtils.getRealMetrics(windowManager, displaySize);
		ScreenshotCaptureService.takeScreenshot(context.getApplicationContext(), mode,
			  floatingButton.getLaunchAnimRect(), hideRunnable);
	}
}
