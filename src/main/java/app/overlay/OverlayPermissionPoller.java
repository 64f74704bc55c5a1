/*
 * Timer task that polls whether the app may draw overlays after the user is sent to grant that
 * permission. A run cancels the task and reports failure when the device is locked or the activity
 * has been collected. On API 23 and later, it keeps polling until the permission is granted or a
 * timeout measured from construction passes. It then cancels itself and, through the handler, logs
 * analytics, stores the floating-button preference, and either shows a toast or launches the
 * capture service before notifying the callback. On older API versions, a run with an unlocked
 * device does nothing.
 */
package app.overlay;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenshotCaptureService;
import com.dalnonia.dalnonia.UserPresenceReceiver;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class OverlayPermissionPoller extends TimerTask {
    public static final String TAG = OverlayPermissionPoller.class.getSimpleName();

    public interface Callback {
        void onGranted();
        void onFailed();
    }

    public final Handler handler;
    /**
     * Taken from elapsedRealtime at construction, so the timeout is measured on a clock that
     * wall-clock changes do not move.
     */
    public final long startTime;
    public final WeakReference<Activity> activityRef;
    public final Callback callback;

    /**
     * The callback may be null, in which case both notify methods do nothing.
     */
    public final void notifySucceeded() {
        final Callback callback = this.callback;
        if (callback != null) {
            callback.onGranted();
        }
    }

    public final void notifyFailed() {
        final Callback callback = this.callback;
        if (callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public void run() {
        // The lock check comes before the API check, so a locked device ends polling and reports
        // failure on every version.
        if (UserPresenceReceiver.isDeviceLocked()) {
            cancel();
            notifyFailed();
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            final Activity activity = activityRef.get();
            if (activity == null) {
                cancel();
                notifyFailed();
                return;
            }
            final long elapsedTime = SystemClock.elapsedRealtime() - startTime;

            final boolean hit = Settings.canDrawOverlays(activity);
            // keep polling until the permission shows up or the timeout passes;
            // these devices get a shorter timeout than the rest.
            if (!hit) {
                // The listed device makers get a 3 second timeout instead of 15 seconds. Example:
                // on another device, with the permission still missing after 4 s, the run returns
                // and polling goes on; from 15 s onward, polling stops and failure is reported.
                final boolean anomaly = AppUtils.isSamsungDevice()
                        || Build.BRAND.toLowerCase().equals("motorola")
                        || Build.MANUFACTURER.toLowerCase().equals("lenovo")
                        || AppUtils.isLgeDevice();
                final long okayTimeInterval = anomaly ? 3000 : 15000;
                if (elapsedTime < okayTimeInterval) {
                    return;
                }
            }
            // Cancelling here stops further runs before the result is posted to the handler.
            cancel();
            handler.post(() -> {
                if (!hit) {
                    // The lambda holds the activity strongly until it runs on the handler's
                    // thread.
                    Analytics.logAnalyticsClick(activity.getApplicationContext(), "float_nok");
                    Preferences.setFloatingButton(activity, false);
                    AppUtils.showToast(activity, R.string.toast_text_explaining_floating_button_not_enabled_due_to_permission, Toast.LENGTH_LONG);
                    notifyFailed();
                } else {
                    Analytics.logAnalyticsClick(activity.getApplicationContext(), "float_ok");
                    Preferences.setFloatingButton(activity, true);
                    ScreenshotCaptureService.launchEdgeDefault(activity);
                    notifySucceeded();
                }
            });
        }
    }

    public OverlayPermissionPoller(final Activity activity, final Handler handler, final Callback callback) {
        this.handler = handler;
        this.startTime = SystemClock.elapsedRealtime();
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }
}
