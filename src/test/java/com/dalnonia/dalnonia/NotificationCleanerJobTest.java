/*
 * Exercises NotificationListener under Robolectric by posting notifications as the system would
 * and checking which ones are still active afterwards. post() registers each notification on the
 * listener's shadow as active and then calls onNotificationPosted, and active() reads the shadow's
 * list back as keys, so a cleared notification shows up as a missing key. The tests vary three
 * inputs: the enabled_notification_listeners secure setting, SettingsActivity.setDeleteFromGallery
 * and the static ScreenshotImporter.primary.importing flag. After each test, endImport resets that
 * flag.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import app.overlay.DataLayerProcess;
import app.overlay.ScreenshotImporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;

/**
 * NotificationListener clears the clearable system UI notification (the system's notice of a
 * screenshot) once the user chose to delete screenshots from the gallery and gave the listener
 * access; other notifications stay.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for every test in startProcess, so earlier tests cannot leave active
     * notifications behind.
     */
    private NotificationListener listener;

    @Before
    public void startProcess() {
        // The data layer is started before the listener is created, in the order a process start
        // would follow.
        DataLayerProcess.start(false);
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    @After
    public void endImport() {
        // importing is static on ScreenshotImporter.primary and outlives the test, so it is reset
        // after every test, including one that failed while it was true.
        ScreenshotImporter.primary.importing = false;
    }

    private void grantAccessAndChooseDeleting() {
        // Putting the listener's flattened ComponentName into this secure setting is how the tests
        // grant access; the last test withdraws it by writing an empty string.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        SettingsActivity.setDeleteFromGallery(app, true);
    }

    /**
     * Adds the notification to the shadow's active list before calling onNotificationPosted, so
     * the listener can find it there and cancel it.
     */
    private StatusBarNotification post(String pkg, int id, int flags) {
        Notification notification = new Notification.Builder(app, "c")
                .setSmallIcon(android.R.drawable.ic_menu_camera).build();
        // The flags are OR-ed onto the built notification's own flags, so FLAG_ONGOING_EVENT can
        // be added without dropping any the builder set.
        notification.flags |= flags;
        // The key depends on package, id and user among other values, so the distinct ids keep the
        // three notifications apart in active().
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 1000, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private List<String> active() {
        List<String> keys = new ArrayList<>();
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            keys.add(sbn.getKey());
        }
        return keys;
    }

    @Test
    public void clearableSystemUiNotificationIsClearedOthersStay() {
        grantAccessAndChooseDeleting();

        post("com.android.systemui", 1, 0);
        StatusBarNotification ongoing = post("com.android.systemui", 2, Notification.FLAG_ONGOING_EVENT);
        StatusBarNotification other = post("com.example.chat", 3, 0);
        // Runs whatever the listener posted to the main looper before the active list is read.
        ShadowLooper.idleMainLooper();

        // Only the clearable system UI notification (id 1) is gone; the ongoing one from the same
        // package and the other app's notification keep their order.
        assertEquals(List.of(ongoing.getKey(), other.getKey()), active());
    }

    @Test
    public void notificationArrivingDuringAnImportIsClearedOnceImportEndsAndDeletingIsChosen() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // Access is given but deleting is not yet chosen, and an import is marked as running.
        ScreenshotImporter.primary.importing = true;

        // Not allowed to clear yet, and screenshots are being taken over: the listener keeps checking.
        post("com.android.systemui", 1, 0);
        ShadowLooper.idleMainLooper();
        // Nothing may be cleared while either condition holds.
        assertEquals(1, active().size());

        SettingsActivity.setDeleteFromGallery(app, true);
        ScreenshotImporter.primary.importing = false;
        // Clearing happens on a later check, not at once, so the loop polls for up to five seconds
        // in 50 ms steps and idles the looper each round so that posted re-checks run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!active().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, active().size());
    }

    @Test
    public void nothingIsClearedWithoutTheSettingOrWithoutAccess() {
        // Access given, but deleting from the gallery not chosen.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        post("com.android.systemui", 1, 0);
        ShadowLooper.idleMainLooper();
        // Without the setting, the system UI notification stays.
        assertEquals(1, active().size());

        // Deleting chosen, but the listener's access withdrawn.
        SettingsActivity.setDeleteFromGallery(app, true);
        // An empty value removes the listener from the enabled list.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        post("com.android.systemui", 2, 0);
        ShadowLooper.idleMainLooper();
        // The second notification also stays, so both are active.
        assertEquals(2, active().size());
    }
}
