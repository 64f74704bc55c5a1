/*
 * Listens to notifications as a notification listener service. Once connected, it sends a stored
 * PendingIntent one time and replays notifications posted within the last minute. Each posted
 * notification is passed through the service's handler to SystemUiNotificationCleaner. The cleaner
 * acts only on clearable notifications from the system UI package. It either runs a
 * NotificationClearTask at once or polls once a second, for up to a minute, until AppUtils reports
 * that cleanup may go ahead. From Android N on, a disconnect asks the system to rebind.
 */
package com.dalnonia.dalnonia;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.overlay.AppUtils;
import app.overlay.CrashLogger;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationListener extends NotificationListenerService {

    /**
     * Static, so it can be set before the service instance exists; it is cleared after a
     * successful send, so each value is sent only once.
     */
    private static PendingIntent pendingIntent;
    private Handler handler ;

    static void setPendingIntent(PendingIntent pendingIntent_) {
        pendingIntent = pendingIntent_;
    }

    /**
     * Matches running services by class name against this class's canonical name; returns false
     * when the activity manager is unavailable.
     */
    public static boolean isServiceRunning(Context context){
        final ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                new StringBuilder("  isRunning service = ").append(service.service.getClassName());
                if (service.service.getClassName().equals(NotificationListener.class.getCanonicalName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the service's thread; all cleaners are posted to this handler.
        handler = new Handler();
    }

    @Override
    public void onListenerConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActiveNotifications();
        }
        super.onListenerConnected();
        if (pendingIntent != null) {
            try {
                // If send throws CanceledException, pendingIntent stays set and the
                // recent-notification scan is skipped.
                pendingIntent.send();
                pendingIntent = null;
                final StatusBarNotification[] notifications = getActiveNotifications();
                final long nowTime = System.currentTimeMillis();
                for (final StatusBarNotification notification : notifications) {
                    // Only notifications posted less than 60000 ms ago are replayed; e.g. one
                    // posted 30 s ago is passed on, one posted 90 s ago is not.
                    if (notification != null && nowTime - notification.getPostTime() < 1 * 60000/*1 min*/) {
                        new StringBuilder("Considering notification for deletion: ").append(notification);
                        // Replayed through the normal posted path, so the same cleaner filters
                        // apply.
                        onNotificationPosted(notification);
                    }
                }
            } catch (PendingIntent.CanceledException e) {
                CrashLogger.logNonFatal(e, "NotificationListener","NotificationsListener");
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();   // Notification listener disconnected - requesting rebind
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Failures are logged as non-fatal instead of propagating.
                requestRebind(new ComponentName(this, NotificationListener.class));
            } catch (Exception e) {
                CrashLogger.logNonFatal(e, "NotificationListener","rebind");
            }
        }

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Posted to the handler rather than run inline, so the cleaning runs on the handler's
        // thread.
        handler.post(new SystemUiNotificationCleaner(this, sbn));
    }

    /**
     * Clears a clearable system UI notification right away when ready, otherwise polls once a second for up to a minute.
     */
    static final class SystemUiNotificationCleaner implements Runnable{
        final StatusBarNotification sbn;
        final NotificationListener nl;

        SystemUiNotificationCleaner(NotificationListener nl, StatusBarNotification sbn){
            this.sbn = sbn;
            this.nl = nl;
        }

        boolean isReadyToClear(){
            // Both AppUtils conditions must hold before a notification is cleared.
            return AppUtils.shouldClearNotifications(nl) && AppUtils.canClearNotifications(nl);
        }

        @Override
        public final void run(){
            if(nl == null) return;

            if (!sbn.isClearable()) {
                return;
            }

            if (!(sbn.getPackageName().equals("com.android.systemui"))) {
                return;
            }

            // The same clear task serves both the immediate path and the polled path.
            final Runnable fx = new NotificationClearTask(this);

            // When isReadyToClear is false but isReadyForCleanup is already true, neither branch
            // runs and the notification is left as it is.
            if(!isReadyToClear()){
                if(!AppUtils.isReadyForCleanup(nl)) {
                    // The TimerTask runs on the Timer's own thread, so the clear task is posted to
                    // the main looper.
                    final Handler uiHandler = new Handler(Looper.getMainLooper());
                    final long tickingTimeInMs = 1000L;
                    final long totalTimeInMs = 60000L;// 1 min
                    final long startMs = SystemClock.elapsedRealtime();
                    Timer delayCheckEm = new Timer();
                    final TimerTask poll = new TimerTask(){
                        @Override
                        public final void run() {
                            // The task cancels itself on success, or once more than 60000 ms have
                            // passed since startMs; at one tick per second that is about 60
                            // checks.
                            if(AppUtils.isReadyForCleanup(nl) && isReadyToClear() ){
                                uiHandler.post(fx);
                                cancel();
                            }
                            if (SystemClock.elapsedRealtime() - startMs > totalTimeInMs) {
                                cancel(); // stop the checking in the future
                            }
                        }
                    };
                    delayCheckEm.schedule(poll, tickingTimeInMs, tickingTimeInMs);
                }
            }else{
                // Ready already: the clear task runs directly on the handler's thread.
                fx.run();
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        new StringBuilder("onNotificationRemoved sbn = ").append(sbn);
    }
}
