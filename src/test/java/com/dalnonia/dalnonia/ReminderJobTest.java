/*
 * Follows a reminder on a stored capture from ReminderActivity through the scheduled alarm,
 * NotificationsService and the notification's buttons, using Robolectric's alarm and notification
 * shadows. storeCapture saves a solid-color capture as the app does, and launchFromHost opens the
 * reminder screen as a caller would. pickTomorrowAt930 drives the two picker dialogs, and
 * alarmRows counts the reminder rows stored for a capture. Alarms are taken off the shadow queue
 * with getNextScheduledAlarm as each is checked, so a later peek sees only alarms set since then.
 * runService replays a saved intent into a fresh service instance.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;

import app.overlay.DataLayerProcess;
import app.overlay.Preferences;
import app.overlay.RecentsTabHost;
import app.overlay.ThumbnailRequest;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A reminder on a capture, from ReminderActivity through the alarm to the notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class ReminderJobTest {
    private Application app;
    // Shadow of the system alarm manager; its queue of scheduled alarms is consumed as the tests
    // check them.
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new process, as Android starts it: the providers first, then the app.
        DataLayerProcess.start(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Stores a capture as the app saves one (ThumbnailRequest) and returns its row id. */
    static long storeCapture(Context ctx, int color) throws Exception {
        // A 200 x 300 solid bitmap; its color is what the tests later look for in previews.
        Bitmap bmp = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        // The request is made for a 1080 x 1920 screen.
        ThumbnailRequest request = new ThumbnailRequest(ctx.getApplicationContext(), 1080, 1920);
        request.processBitmap(bmp, System.currentTimeMillis(), false, true);
        long end = System.currentTimeMillis() + 20000;
        AtomicReference<Uri> saved = new AtomicReference<>();
        // The export runs on a worker thread while this thread idles the main looper every 20 ms,
        // so work it posts to the main thread can run. After 20 s the loop gives up and the null
        // check fails the test.
        Thread t = new Thread(() -> saved.set(request.exportCropDefault(null, false)));
        t.start();
        while (t.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        assertNotNull("capture saved", saved.get());
        return DataContentProvider.parseIdFromUri(saved.get());
    }

    private Intent launchFromHost(Rect rect, Uri uri, long rowId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller's startActivityForResult is recorded rather than performed, and it must use
        // request code 1002.
        ReminderActivity.launch(host, rect, uri, rowId, false);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        return started.intent;
    }

    /** Picks tomorrow at 9:30 in the date and time pickers, as the user does. */
    private long pickTomorrowAt930(ReminderActivity activity) {
        // The expected trigger time uses the same day, hour and minute given to the pickers, with
        // seconds and milliseconds zeroed, so the alarm must match to the millisecond.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 1);
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        activity.findViewById(R.id.reminder_select_date_button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate only changes the picker; clicking the positive button delivers the date to
        // the screen.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.reminder_select_time_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after each dialog lets the screen apply the chosen value before the next step.
        ShadowLooper.idleMainLooper();
        return when.getTimeInMillis();
    }

    // Reminder rows for a capture are queried with the row id passed as the selection string; a
    // null cursor counts as zero rows.
    private int alarmRows(long rowId) {
        try (Cursor c = app.getContentResolver().query(DataContentProvider.ALARM_IDS_URI, null,
                String.valueOf(rowId), null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    private void runService(Intent intent) {
        // Each call builds a new service instance and delivers one start command with flags 0 and
        // start id 1. Idling afterwards runs work the service posted before the test checks
        // results.
        Robolectric.buildService(NotificationsService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button of the notification's own view, as the user does in the shade. */
    private Intent clickInNotification(Notification n, int buttonId) {
        // contentView is the notification's RemoteViews; applying it inflates the real layout, so
        // its buttons' pending intents can be clicked.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records the service start, so the caller passes the returned intent to
        // runService to run it.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        return started;
    }

    @Test
    public void reminderIsScheduledFiredSnoozedAdjustedAndDeleted() throws Exception {
        long rowId = storeCapture(app, Color.BLUE);
        storeCapture(app, Color.RED); // a newer capture, so the library does not open on this one anyway

        // Set: the reminder screen as FastTrackActivity opens it for a saved capture.
        ReminderActivity activity =
                Robolectric.buildActivity(ReminderActivity.class, launchFromHost(null, null, rowId)).setup().get();
        long chosen = pickTomorrowAt930(activity);
        // The screen renders a preview into notification_image before anything is confirmed.
        assertNotNull("preview_for_notification rendered",
                ((ImageView) activity.findViewById(R.id.notification_image)).getDrawable());
        activity.findViewById(R.id.reminder_confirm_button).performClick();
        assertTrue(activity.isFinishing());
        // Confirming stores one reminder row for the capture and schedules one alarm at the picked
        // time.
        assertEquals(1, alarmRows(rowId));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(chosen, alarm.triggerAtTime);
        // The peek after get shows that no second alarm was set.
        assertNull(alarms.peekNextScheduledAlarm());

        // Fire: the alarm's intent starts the service, which posts the notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        runService(fired);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ProcessImageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.dalnonia.com.dalnonia.dalnonia.handle_notification", tap.getAction());
        assertEquals(rowId, tap.getLongExtra("derrsid", -1));
        assertNotNull(tap.getByteArrayExtra("reminder_info"));
        View content = shown.contentView.apply(app, new FrameLayout(app));
        Bitmap preview = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.notification_image))
                .getDrawable()).getBitmap();
        // The centre pixel must be the capture's blue, which shows the notification uses this
        // capture and not the newer red one.
        int middle = preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        assertTrue("the capture's blue", Color.blue(middle) > 200 && Color.red(middle) < 60);
        alarms.getNextScheduledAlarm(); // the follow-up set by showNotification

        // Tap: the library opens on that capture (newest first, after the two list pages) and the notice goes.
        Preferences.setAgreedTermsAndPrivacy(app);
        Preferences.setInstallVersion(app, 1L);
        ProcessImageActivity library = Robolectric.buildActivity(ProcessImageActivity.class, tap).setup().get();
        // Pages 0 and 1 are the lists, page 2 holds the newer red capture and page 3 the blue one
        // the reminder is for.
        assertEquals(3, library.pager.getCurrentItem());
        ShadowLooper.idleMainLooper();
        long shownRow = -1;
        for (Fragment f : library.getSupportFragmentManager().getFragments()) {
            // The fragment at pager position 3 must be showing the reminder's row.
            if (f instanceof RecentsTabHost && ((RecentsTabHost) f).position == 3) shownRow = ((RecentsTabHost) f).rowId;
        }
        assertEquals(rowId, shownRow);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // The reminder is fired again to get a fresh notification for the snooze step.
        runService(fired);
        shown = shadowOf(notifications).getAllNotifications().get(0);

        // Snooze: the notification's button moves the reminder to now + snooze_time_in_minutes.
        long before = System.currentTimeMillis();
        runService(clickInNotification(shown, R.id.notification_button_snooze));
        long after = System.currentTimeMillis();
        // The configured snooze length in minutes, converted to milliseconds.
        long snooze = app.getResources().getInteger(R.integer.snooze_time_in_minutes) * 60_000L;
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.getNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime >= before + snooze && snoozed.triggerAtTime <= after + snooze);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Snoozing keeps the reminder's single row; the reminder is rescheduled, not duplicated.
        assertEquals(1, alarmRows(rowId));

        // Adjust: the notification's other button opens the reminder screen on this reminder.
        runService(fired);
        shown = shadowOf(notifications).getAllNotifications().get(0);
        runService(clickInNotification(shown, R.id.notification_button_adjust));
        Intent adjust = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), adjust.getComponent().getClassName());

        // Delete: the alarm set by the last firing is cancelled and the row goes; a stale fire shows nothing.
        assertNotNull(alarms.peekNextScheduledAlarm());
        ReminderActivity editor = Robolectric.buildActivity(ReminderActivity.class, adjust).setup().get();
        editor.findViewById(R.id.reminder_delete_button).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, alarmRows(rowId));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Replaying the earlier snooze alarm after the delete must post nothing for the removed
        // reminder.
        runService(shadowOf(snoozed.operation).getSavedIntent());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void snoozeAfterTheCaptureWasDeletedOnlySaysSo() throws Exception {
        long rowId = storeCapture(app, Color.GREEN);
        ReminderActivity activity =
                Robolectric.buildActivity(ReminderActivity.class, launchFromHost(null, null, rowId)).setup().get();
        activity.findViewById(R.id.reminder_confirm_button).performClick();
        // Confirming without picking keeps the screen's default time; the alarm is then fired at
        // once by replaying its intent.
        runService(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent snooze = clickInNotification(shown, R.id.notification_button_snooze);
        alarms.getNextScheduledAlarm(); // the follow-up set by showNotification

        // The capture is deleted between the click and the service run, so the snooze finds no
        // capture.
        DataContentProvider.deleteScreenshotEntry(app, rowId);
        runService(snooze);

        assertEquals(app.getString(R.string.toast_notification_service_screenshot_no_longer_available),
                ShadowToast.getTextOfLatestToast());
        // No snooze alarm is set for a capture that is gone.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void reminderForAFileReturnsReminderInfoWithoutScheduling() throws Exception {
        // A picked file outside the library, launched with a crop rect, a file URI and row id -1.
        java.io.File png = new java.io.File(app.getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri file = Uri.fromFile(png);
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class,
                launchFromHost(new Rect(0, 0, 10, 10), file, -1)).setup().get();
        long chosen = pickTomorrowAt930(activity);
        activity.findViewById(R.id.reminder_confirm_button).performClick();
        // For a file the reminder returns to the caller as a serialized reminder in the result,
        // and no alarm is scheduled.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ScreenInfoProto$Reminder reminder = ScreenInfoProto$Reminder.parseFrom(
                shadowOf(activity).getResultIntent().getByteArrayExtra("reminder_info"));
        assertEquals(chosen, reminder.getWhenTimeMillis());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void thePickedTimeSurvivesLeavingTheScreenAndIsScheduled() throws Exception {
        long rowId = storeCapture(app, Color.BLUE);
        ActivityController<ReminderActivity> screen =
                Robolectric.buildActivity(ReminderActivity.class, launchFromHost(null, null, rowId)).setup();
        long chosen = pickTomorrowAt930(screen.get());

        // The user looks something up in another app and comes back to the screen.
        screen.pause().stop().restart();
        screen.resume();
        screen.get().findViewById(R.id.reminder_confirm_button).performClick();

        assertEquals(chosen, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aMonthlyReminderSetBackToOnceIsStoredAsOneTime() throws Exception {
        long rowId = storeCapture(app, Color.GREEN);
        ReminderActivity first =
                Robolectric.buildActivity(ReminderActivity.class, launchFromHost(null, null, rowId)).setup().get();
        // The monthly reminder is confirmed at the default time.
        first.findViewById(R.id.check_box_monthly).performClick();
        first.findViewById(R.id.reminder_confirm_button).performClick();

        // Reopened on the capture: the chooser lists the monthly reminder and the user picks it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReminderActivity.launch(host, null, null, rowId, true);
        // The test expects the existing reminder at position 1 of the chooser dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent adjust = shadowOf(host).getNextStartedActivityForResult().intent;
        ReminderActivity editor = Robolectric.buildActivity(ReminderActivity.class, adjust).setup().get();
        // The editor reopens with the monthly box checked, and the click then unchecks it.
        assertTrue(((CheckBox) editor.findViewById(R.id.check_box_monthly)).isChecked());
        editor.findViewById(R.id.check_box_monthly).performClick();
        editor.findViewById(R.id.reminder_confirm_button).performClick();

        // Editing replaces the row instead of adding one: there is still exactly one, and its
        // serialized reminder in column "ai" is no longer monthly.
        try (Cursor c = app.getContentResolver().query(DataContentProvider.ALARM_IDS_URI, null,
                String.valueOf(rowId), null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ScreenInfoProto$Reminder stored = ScreenInfoProto$Reminder.parseFrom(c.getBlob(c.getColumnIndex("ai")));
            assertFalse("no longer monthly", stored.getMonthly());
            assertTrue("one-time", ReminderActivity.isOneTime(stored));
        }
    }
}
