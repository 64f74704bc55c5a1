/*
 * Shows, snoozes and reschedules reminder notifications for stored screenshots.
 * scheduleNotification sets an alarm clock whose PendingIntent starts this service with the
 * trigger action and a bundle built by buildTriggerIntent. onStartCommand routes that intent to
 * showNotification, which checks that the thumbnail and alarm row still exist before building a
 * custom notification. The notification's snooze and adjust buttons start this service again with
 * their own actions. Snooze stores a reminder moved forward and schedules it, while adjust opens
 * ReminderActivity with that moved reminder. The reminder's notification id is used throughout as
 * the notification id and as the PendingIntent request code.
 */
package com.dalnonia.dalnonia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.FileHelper;

import androidx.core.app.NotificationCompat;

public class NotificationsService extends Service {
    public static final String TAG = NotificationsService.class.getSimpleName();

    /**
     * Reads the bundle written by buildTriggerIntent and returns silently on a parse error or a
     * deleted thumbnail. When scheduleNext is true it also hands the reminder to
     * ReminderActivity.createNotification after posting.
     */
    public static void showNotification(final Context context, final Intent intent, boolean scheduleNext) {
        final ScreenInfoProto$Reminder reminder;
        final ScreenInfoProto$ThumbnailInfo info;
        final long derrsid;
        try {
            Bundle bundle = intent.getBundleExtra("bundle");
            byte[] byteArray = bundle.getByteArray("reminder");
            final ScreenInfoProto$Reminder reminder1 = ScreenInfoProto$Reminder.parseFrom(byteArray);
            long ebsid = bundle.getLong("ebsid");
            ScreenInfoProto$ThumbnailInfo tinfo = DataContentProvider.getThumbnailInfoById(context.getContentResolver(), ebsid);
            if (tinfo == null) {
                return;
            }

            reminder = reminder1;

            info = tinfo;

            derrsid = ebsid;
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "Not caught", null);
            return;
        }

        // Only show the notification while its alarm entry still exists.
        boolean shouldDismiss = true;
        {
            final Cursor cursor =
                    context.getContentResolver().query(DataContentProvider.ALARM_INFO_URI, null, String.valueOf(reminder.getNotificationId()), null, null);
            try {
                if (cursor != null) {
                    shouldDismiss = cursor.getCount() == 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (shouldDismiss) {
            return;
        }

        Uri ringTone;
        // An empty ring tone string means the system default alarm sound.
        if (reminder.getRingToneUri().isEmpty()) {
            ringTone = Settings.System.DEFAULT_ALARM_ALERT_URI;
        } else {
            ringTone = Uri.parse(reminder.getRingToneUri());
        }

        // The empty channel id given here is replaced below by "Dalnonia", which must match the
        // channel created for Android O and later.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "");
        // Small icon, color and vibration pattern are set on the builder.
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        mBuilder.setColor(Color.RED);
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mBuilder.setLights(Color.RED, 3000, 3000);
        mBuilder.setContentTitle(context.getResources().getString(R.string.notifications_title));
        mBuilder.setContentText(context.getResources().getString(R.string.notifications_text_description));
        // Passed to the builder's defaults method; 0 sets no bit, so the chosen sound, lights and
        // vibration are kept.
        mBuilder.setDefaults(0);
        mBuilder.setChannelId("Dalnonia");
        mBuilder.setSound(ringTone);

        Intent openApp =
                new Intent(context, ProcessImageActivity.class);
        openApp.setAction("com.dalnonia.com.dalnonia.dalnonia.handle_notification");
        openApp.putExtra(REMINDER_INFO_KEY, reminder.toByteArray());
        openApp.putExtra("derrsid", derrsid);
        // The request code is the notification id and FLAG_UPDATE_CURRENT refreshes the extras, so
        // each reminder keeps one PendingIntent that carries its latest data.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context,
                        reminder.getNotificationId(),
                        openApp, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        Bitmap bmp = null;
        {
            byte[] screenshot = FileHelper.loadThumbnailBytes(context, info);
            // With no saved thumbnail bytes, a placeholder bitmap is used so the layout still has
            // an image.
            if (screenshot == null) {
                bmp = AppUtils.createFileNotFoundBitmap(context);
            } else {
                bmp = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
            }
        }

        String packageName = context.getPackageName();
        RemoteViews contentView = new RemoteViews(packageName, R.layout.notification_layout);
        contentView.setImageViewBitmap(R.id.notification_image, bmp);
        contentView.setImageViewResource(R.id.image_snooze_icon, R.drawable.ic_snooze_black_24dp);
        contentView.setImageViewResource(R.id.image_adjust_alarm, R.drawable.ic_add_alarm_black_24dp);
        {
            Intent snoozeIntent = new Intent(context, NotificationsService.class);
            snoozeIntent.setAction(SNOOZE_NOTIFICATION_ACTION);
            snoozeIntent.putExtra(REMINDER_INFO_KEY, reminder.toByteArray());
            snoozeIntent.putExtra("derrsid", derrsid);
            // Snooze and adjust share the request code but differ in action, and PendingIntent
            // matching compares actions, so the two buttons get separate intents.
            PendingIntent serviceIntent = PendingIntent.getService(context, reminder.getNotificationId(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_button_snooze, serviceIntent);
        }
        {
            Intent adjustIntent = new Intent(context, NotificationsService.class);
            adjustIntent.setAction(ADJUST_REMINDER);
            adjustIntent.putExtra(REMINDER_INFO_KEY, reminder.toByteArray());
            adjustIntent.putExtra("derrsid", derrsid);
            PendingIntent serviceIntent = PendingIntent.getService(context, reminder.getNotificationId(), adjustIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_button_adjust, serviceIntent);
        }
        mBuilder.setContent(contentView);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            return;
        }
        // From Android O the channel controls sound, lights and vibration; 2 is
        // Notification.DEFAULT_VIBRATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setDefaults(2);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            String name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("Dalnonia", name, importance);
            mChannel.setDescription(context.getString(R.string.app_name));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setSound(ringTone, audioAttributes);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        final Notification not =
                mBuilder.build();

        // Posting under the same notification id replaces an earlier notification for this
        // reminder instead of stacking a new one.
        mNotificationManager.notify(reminder.getNotificationId(),
                not);

        if (scheduleNext) {
            ReminderActivity.createNotification(context, reminder, derrsid);
        }
    }

    private static final String ACTION_SCHEDULE_NOTIFICATION = "com.dalnonia.dalnonia.trigger_notification";
    private static final String LOG_NOTIFICATION_DISMISSED_ACTION = "com.dalnonia.dalnonia.log_notification_dismissed";

    /**
     * The intent may be null when the system restarts the service, and then nothing is done. Each
     * branch returns the default start result of Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (SNOOZE_NOTIFICATION_ACTION.equals(action)) {
                Analytics.logAnalyticsClick(this, "snooze_not_btn");
                final ScreenInfoProto$Reminder reminder;
                final long selectionId;
                final ScreenInfoProto$Image txt;
                try {
                    // A missing or unreadable reminder extra throws here and is caught below; a
                    // missing selection id becomes -1, which then fails the thumbnail lookup.
                    reminder = ScreenInfoProto$Reminder.parseFrom(intent.getByteArrayExtra(REMINDER_INFO_KEY));
                    selectionId = intent.getLongExtra("derrsid", -1);
                    final ScreenInfoProto$ThumbnailInfo txtThumbnailInfo =
                            DataContentProvider.getThumbnailInfoById(getContentResolver(), selectionId);
                    if (txtThumbnailInfo == null) {
                        Analytics.logAnalyticsClick(this, "snooze_rem_with_del_img");
                        AppUtils.showToast(getApplicationContext(), R.string.toast_notification_service_screenshot_no_longer_available, Toast.LENGTH_LONG);
                        return super.onStartCommand(intent, flags, startId);
                    }
                    txt = txtThumbnailInfo.getImage();
                } catch (Exception e) {
                    CrashLogger.logException(e, TAG, "Not caught", null);
                    return super.onStartCommand(intent, flags, startId);
                }
                if (reminder != null
                        && txt != null) {
                    int notificationId = reminder.getNotificationId();
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The shown notification is removed first; it will be posted again when the
                    // rescheduled alarm fires.
                    mNotificationManager.cancel(notificationId);
                    ScreenInfoProto$Reminder.Builder r = ScreenInfoProto$Reminder.newBuilder().mergeFrom(reminder);
                    // The new time is counted from now, not from the old trigger time: with a
                    // resource value of 10 minutes that is now + 600000 ms.
                    r.setWhenTimeMillis(System.currentTimeMillis()
                            + getResources().getInteger(R.integer.snooze_time_in_minutes)
                            * 60L * 1000);
                    final ScreenInfoProto$Reminder newReminder = r.build();
                    // The alarm row is stored before scheduling, so that showNotification's
                    // existence check finds it when the alarm fires.
                    DataContentProvider.insertAlarmReminder(getContentResolver(), newReminder, selectionId);
                    scheduleNotification(NotificationsService.this, newReminder, selectionId);
                }
            } else if (ADJUST_REMINDER.equals(action)) {
                Analytics.logAnalyticsClick(this, "adj_rem_btn");
                final ScreenInfoProto$Reminder reminder;
                final long selectionId;
                final ScreenInfoProto$Image txt;
                try {
                    reminder = ScreenInfoProto$Reminder.parseFrom(intent.getByteArrayExtra(REMINDER_INFO_KEY));
                    selectionId = intent.getLongExtra("derrsid", -1);
                    final ScreenInfoProto$ThumbnailInfo txtThumbnailInfo =
                            DataContentProvider.getThumbnailInfoById(getContentResolver(), selectionId);
                    if (txtThumbnailInfo == null) {
                        Analytics.logAnalyticsClick(this, "adjust_rem_with_del_img");
                        AppUtils.showToast(getApplicationContext(), R.string.toast_notification_service_screenshot_no_longer_available, Toast.LENGTH_LONG);
                        return super.onStartCommand(intent, flags, startId);
                    }
                    txt = txtThumbnailInfo.getImage();
                } catch (Exception e) {
                    CrashLogger.logException(e, TAG, "Not caught", null);
                    return super.onStartCommand(intent, flags, startId);
                }
                if (reminder != null
                        && txt != null) {
                    int notificationId = reminder.getNotificationId();
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notificationId);
                    ScreenInfoProto$Reminder.Builder r = ScreenInfoProto$Reminder.newBuilder().mergeFrom(reminder);
                    r.setWhenTimeMillis(System.currentTimeMillis()
                            + getResources().getInteger(R.integer.snooze_time_in_minutes)
                            * 60L * 1000);
                    final ScreenInfoProto$Reminder newReminder = r.build();

                    // Adjust does not schedule anything; it passes the moved reminder and
                    // selection id to ReminderActivity under "ib", with the keys "ibrsid" and
                    // "ibrp".
                    Intent openApp = new Intent(this, ReminderActivity.class);

                    Bundle state = new Bundle();
                    long bsid = selectionId;
                    ScreenInfoProto$ThumbnailInfo bi = DataContentProvider.getThumbnailInfoById(getContentResolver(), bsid);
                    if (bi == null) {
                        return super.onStartCommand(intent, flags, startId);
                    }
                    state.putLong("ibrsid", bsid);
                    state.putByteArray("ibrp", newReminder.toByteArray());
                    openApp.putExtra("ib", state);
                    openApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                    // context.
                    openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openApp);
                }
            } else if (ACTION_SCHEDULE_NOTIFICATION.equals(action)) {
                // An alarm from scheduleNotification has fired; showing it with scheduleNext true
                // passes the reminder on to ReminderActivity.createNotification.
                showNotification(this, intent, true);
            } else if (LOG_NOTIFICATION_DISMISSED_ACTION.equals(action)) {
                String sentText = intent.getStringExtra("textToLog");
                if (sentText != null) {
                    Analytics.logNotDismissed(this, sentText);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the notification id as the request code with FLAG_UPDATE_CURRENT, so scheduling the
     * same reminder again replaces its earlier alarm instead of adding a second one.
     */
    public static void scheduleNotification(Context context, ScreenInfoProto$Reminder reminder, long selectionId) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }
        Intent triggerIntent = buildTriggerIntent(context, reminder, selectionId);
        PendingIntent serviceIntent = PendingIntent.getService(context, reminder.getNotificationId(), triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long date =
                ReminderActivity.computeNextTriggerTime(System.currentTimeMillis(), reminder);

        // A trigger time already in the past fires ten seconds from now.
        if (System.currentTimeMillis() >= date) {
            date = System.currentTimeMillis() + 10_000;
        }

        long trigger = date;

        if (alarmMgr != null) {
            // setAlarmClock fires at the exact time, even in idle mode, and the system shows it as
            // an upcoming alarm; the same service intent is also used as the alarm's show intent.
            alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, serviceIntent), serviceIntent);
        }
    }

    /**
     * Removes only the posted notification; an alarm set by scheduleNotification stays in place.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * The keys "bundle", "reminder" and "ebsid" must match what showNotification reads.
     */
    public static Intent buildTriggerIntent(Context context, ScreenInfoProto$Reminder reminder, long selectionId) {
        Intent triggerIntent = new Intent(context, NotificationsService.class);
        triggerIntent.setAction(ACTION_SCHEDULE_NOTIFICATION);
        Bundle bundle = new Bundle();
        bundle.putByteArray("reminder", reminder.toByteArray());
        bundle.putLong("ebsid", selectionId);
        triggerIntent.putExtra("bundle", bundle);
        return triggerIntent;
    }

    private static final String SNOOZE_NOTIFICATION_ACTION = "com.dalnonia.dalnonia.snooze_notification";
    private static final String ADJUST_REMINDER =
            "com.dalnonia.dalnonia.adjust_reminder";
    private static final String REMINDER_INFO_KEY = "reminder_info";

    @Override
    public IBinder onBind(Intent intent) {
        // The service only handles started intents, and binding is refused.
        return null;
    }
}
