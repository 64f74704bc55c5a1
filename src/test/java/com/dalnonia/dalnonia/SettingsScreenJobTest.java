/*
 * Opens the older settings screen from a plain host activity through SettingsActivity.openSettings
 * or SettingsView.startSettings, and builds it from the intent that call starts. Values are
 * written with Preferences before opening, then read back from the switches, radio buttons and
 * interval field; clicks and typing are checked by reading Preferences again. The permission test
 * walks automatic saving through the read-storage request and its granted result, after which the
 * delete-from-gallery switch opens the notification listener settings.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import app.overlay.DataLayerProcess;
import app.overlay.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older settings screen: SettingsActivity, opened as its callers open it, shows the stored settings
 * and writes what the capture, import and reminder code read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // Runs before every test, ahead of the screen that each test opens.
        DataLayerProcess.start(true);
    }

    /** Opened from another screen of the app, as its callers do. */
    private SettingsActivity open() {
        // A plain activity as caller so its shadow records the intent the settings screen is
        // started with.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.openSettings(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingsShowStoredValuesAndStoreChanges() {
        // Both storage permissions granted here; without them, as the last test shows, automatic
        // saving shows off even when stored on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.setSaveInGallery(app, false);
        Preferences.setOrganizeScreenshots(app, true);
        // Built from the stored config so only the default reminder (1) and the interval (5 hours)
        // change.
        Preferences.setReminderConfig(app, ScreenInfoProto$ReminderConfig.newBuilder(
                Preferences.getReminderConfig(app)).setPrefferedDefaultReminder(1)
                .setPrefferedTimeIntervalHours(5).build());

        SettingsActivity screen = open();
        Switch saveInGallery = screen.findViewById(R.id.switch_save_in_gallery);
        AppCompatEditText interval = screen.findViewById(R.id.default_fixed_interval_reminder);
        assertFalse(saveInGallery.isChecked());
        // Shown on because organizing screenshots is stored on and read access is granted.
        assertTrue(((Switch) screen.findViewById(R.id.switch_run_automatically_when_screenshot_is_taken)).isChecked());
        assertTrue(screen.findViewById(R.id.switch_delete_screenshots_from_gallery).isEnabled());
        // Stored default reminder 1 shows as the best-time option; after the interval is typed
        // below it is 0 with fixed hours selected.
        assertTrue(((AppCompatRadioButton) screen.findViewById(R.id.reminder_radio_best_time)).isChecked());
        assertEquals("5", interval.getText().toString());

        // Tapping the switch turns saving to the gallery on for the save code (FileHelper).
        saveInGallery.performClick();
        assertTrue(Preferences.isSaveInGallery(app));

        // Typing an interval selects fixed hours and stores both for the reminder code.
        interval.setText("7");
        // setText alone is enough: the field writes the new interval to the stored config as the
        // text changes, with no save button.
        assertEquals(7, Preferences.getReminderConfig(app).getPrefferedTimeIntervalHours());
        assertEquals(0, Preferences.getReminderConfig(app).getPrefferedDefaultReminder());
        assertTrue(((AppCompatRadioButton) screen.findViewById(R.id.reminder_radio_fixed_hours)).isChecked());
    }

    @Test
    public void startSettingsOpensTheSettingsScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The second way callers open the screen; it must reach the same activity.
        SettingsView.startSettings(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // isShown needs the switch and all its parents attached and visible, so the layout was
        // inflated and displayed.
        assertTrue(screen.findViewById(R.id.switch_save_in_gallery).isShown());
    }

    @Test
    public void automaticSavingNeedsReadAccessBeforeDeletingFromGallery() {
        // Stored on, but read access is never granted in this test.
        Preferences.setOrganizeScreenshots(app, true);

        SettingsActivity screen = open();
        Switch automatic = screen.findViewById(R.id.switch_run_automatically_when_screenshot_is_taken);
        Switch delete = screen.findViewById(R.id.switch_delete_screenshots_from_gallery);
        // Without read access automatic saving shows off, and deleting from the gallery is off limits.
        assertFalse(automatic.isChecked());
        assertFalse(delete.isEnabled());

        // With read access missing, turning automatic saving on requests READ_EXTERNAL_STORAGE.
        automatic.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand with request code 1, as the system would deliver the
        // user's grant.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(delete.isEnabled());

        // Deleting from the gallery sends the user to grant notification access for the listener.
        delete.performClick();
        assertTrue(Preferences.isDeleteFromGallery(app));
        // The settings screen is started on the application, so its intent is read from the
        // application's shadow.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
