/*
 * Settings screen whose switches, reminder radios and interval field are reloaded from Preferences
 * and rewired with listeners on each onResume, so values changed elsewhere show when the screen
 * returns. Delete-from-gallery is enabled only while automatic saving is checked, and automatic
 * saving shows as off without read storage access. Permission prompts report to
 * onRequestPermissionsResult, which runs permissionGrantedAction on a grant or hands
 * permissionDeniedAction to a dialog on a fast denial. The reminder section edits a
 * ScreenInfoProto$ReminderConfig through updateReminder, which copies the stored config, changes
 * the mode and interval, and saves it back.
 */
package com.dalnonia.dalnonia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Switch;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.Preferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsActivity extends Activity {

    FirebaseAnalytics analytics;
    /**
     * Compared with the current time in onRequestPermissionsResult; it stays 0 unless it is set
     * before a prompt.
     */
    long lastPermissionRequestTime = 0;
    /**
     * Run on a grant. onRequestPermissionsResult calls it directly, so it has to be set before any
     * permission prompt from this screen.
     */
    Runnable permissionGrantedAction = null;
    /**
     * Given to the permission-denied dialog when a denial comes back within 300 ms.
     */
    Runnable permissionDeniedAction = null;

    public static void openSettings(Context context) {
        // Starts with the given context as it is, so the caller needs an activity context.
        Intent intent = new Intent(Intent.ACTION_VIEW, null, context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Stores the flag as text. When the flag is turned on, the API level is 18 or higher and
     * NotificationListener is not running, it opens the system screen for notification-listener
     * access.
     */
    public static void setDeleteFromGallery(Context context, boolean deleteFromGallery) {
        Preferences.putPref(context, "delete_from_gallery", String.valueOf(deleteFromGallery));
        if (Build.VERSION.SDK_INT >= 18
                && deleteFromGallery
                && !NotificationListener.isServiceRunning(context)) {
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            if (!context.getClass().isInstance(Activity.class)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.getApplicationContext().startActivity(i);
        }
    }

    /**
     * The dialog may be null, but the runnable runs in every case.
     */
    static final void dismissDialogAndRun(AlertDialog dialog, Runnable runnable) {
        if (dialog != null) {
            dialog.dismiss();
        }
        runnable.run();
    }

    static final void toggleSwitch(Switch switchView) {
        // performClick toggles the switch and also fires its own click listener, so the toggle is
        // handled as if the user tapped it.
        switchView.performClick();
    }

    static final void uncheckAndDisable(Switch switchToUncheck, Switch switchToDisable) {
        switchToUncheck.setChecked(false);
        switchToDisable.setEnabled(false);
    }

    static final void dismissAndRun(Runnable runnable, DialogInterface dialog) {
        dialog.dismiss();
        runnable.run();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.settings_activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (permissions.length > 0 && grantResults.length > 0) {
            new StringBuilder("onRequestPermissionsResult permissions.length = ").append(permissions.length)
                    .append(" grantResults.length = ").append(grantResults.length)
                    .append(" permissions[0] = ").append(permissions[0])
                    .append(" grantResults[0] = ").append(grantResults[0]);
        }
        // A denial within 300 ms of lastPermissionRequestTime opens the settings dialog with
        // permissionDeniedAction. A slower denial leads to nothing here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
            && System.currentTimeMillis() - lastPermissionRequestTime < 300) {
            // The request was denied almost immediately; ask the user to enable
            // access in the settings.
            AppUtils.showPermissionDeniedDialog(this,
                    R.string.dialog_title_enable_storage_permission_for_dalnonia,
                    permissionDeniedAction);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant turns organizing on before the pending action runs.
            Preferences.setOrganizeScreenshots(getApplicationContext(), true);
            permissionGrantedAction.run();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @TargetApi(Build.VERSION_CODES.M)
    static void showAssistantDialog(final Activity activity, final Switch switchRunAsAssistant) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Runnable openVoiceInputSettings = () -> {
            try {
                Intent voiceInputIntent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                // These flags open the settings in a fresh task that stays out of recents and
                // history.
                voiceInputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                voiceInputIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                voiceInputIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                voiceInputIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(voiceInputIntent);
            } catch (Exception e) {
                // Report failures to open these settings.
                CrashLogger.logNonFatal(e, "SettingsActivity", "voice_input_settings");
            }
        };
        View demo = null;
        // A switch has already toggled when its click listener runs, so checked here means the
        // user just turned the option on.
        if (switchRunAsAssistant == null || switchRunAsAssistant.isChecked()) {
            View dialogBody = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_body_steps_to_install_as_assistant, null);

            ((AppCompatTextView) dialogBody.findViewById(R.id.default_app_bottom_line))
                    .setText(AppUtils.getAssistantAppLabel(activity));
            ((AppCompatImageView) dialogBody.findViewById(R.id.default_app_icon))
                    .setImageDrawable(AppUtils.getAssistantAppIcon(activity));
            demo = dialogBody.findViewById(R.id.demo_on_how_to_install);

            Animation arrowPointingAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.arrow_pointing);
            (dialogBody.findViewById(R.id.where_to_touch_indicator))
                    .setAnimation(arrowPointingAnimation);
            dialogBody.findViewById(R.id.finger_showing_to_click_on_assistant)
                    .setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity,
                    R.anim.install_finger_pointing_agreement);
            (dialogBody.findViewById(R.id.finger_showing_to_click_on_assistant))
                    .setAnimation(animation);
            builder.setView(dialogBody);
        } else {
            builder.setTitle(R.string.dialog_title_dalnonia_with_one_tap_is_even_better);
            builder.setMessage(R.string.dialog_message_setting_uninstall_as_assistant);
            builder.setPositiveButton(R.string.dialog_button_confirm,
                    new ConfirmDialogListener(openVoiceInputSettings));
        }
        AlertDialog alertDialog = builder.create();
        if (demo != null) {
            demo.setOnClickListener(new DialogDismissClickListener(alertDialog,
                    openVoiceInputSettings));
        }

        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Build.MANUFACTURER.toLowerCase().equals("samsung") ?
                    Gravity.CENTER : Gravity.TOP;
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The debug section is hidden on each resume.
        findViewById(R.id.debug_section).setVisibility(View.GONE);

        Switch analyticsCollection =
                (Switch) findViewById(R.id.switch_analytics_collection_consent);
        analyticsCollection.setChecked(Preferences.isAnalytics(this));
        analyticsCollection.setOnClickListener(new AnalyticsToggleListener(this));

        Switch switchRunAsAssistant = (Switch) findViewById(
                R.id.switch_run_dalnonia_as_assistant);
        // Assistant options need API 23 (M); on older versions the whole block is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switchRunAsAssistant.setChecked(Preferences.isConfAsAssistant(this));
            switchRunAsAssistant.setOnClickListener(clickedView -> {
                showAssistantDialog(SettingsActivity.this, (Switch) clickedView);
            });

            findViewById(R.id.m_onwards_only_options).setOnClickListener(
                    new OnwardsOptionsClickListener(switchRunAsAssistant));
        } else {
            findViewById(R.id.m_onwards_only_options).setVisibility(View.GONE);
        }

        Switch deleteFromGallery =
                (Switch) findViewById(R.id.switch_delete_screenshots_from_gallery);
        Switch automaticSaving =
                (Switch) findViewById(R.id.switch_run_automatically_when_screenshot_is_taken);
        automaticSaving.setChecked(Preferences.isOrganizeScreenshots(this));

        Switch notificationForCapture =
                (Switch) findViewById(R.id.switch_show_notification_for_capture);
        notificationForCapture.setChecked(Preferences.isNotForCap(this));
        notificationForCapture.setOnClickListener(new NotificationToggleListener(this));

        Switch fullscreenBrightness = (Switch) findViewById(
                R.id.switch_set_brightness_to_maximum_in_fullscreen_mode);
        fullscreenBrightness.setChecked(Preferences.isFullBrightnessInFs(this));
        fullscreenBrightness.setOnClickListener(new FullscreenBrightnessToggleListener(this));

        // Without read access, the switch shows off and delete-from-gallery is disabled, whatever
        // the stored preference says.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            automaticSaving.setChecked(false);
            deleteFromGallery.setEnabled(false);
        }

        automaticSaving.setOnClickListener(
                new ScreenshotToggleListener(this, this, deleteFromGallery));

        deleteFromGallery.setChecked(Preferences.isDeleteFromGallery(this));
        deleteFromGallery.setOnClickListener(new DeleteFromGalleryToggleListener(this));
        // Set after the permission check, so delete-from-gallery follows the switch state actually
        // shown.
        deleteFromGallery.setEnabled(automaticSaving.isChecked());

        Switch useBackupWifiOnly =
                (Switch) findViewById(R.id.switch_use_backup_on_wifi_only);
        useBackupWifiOnly.setChecked(Preferences.isBackupOnWifiOnly(this));
        useBackupWifiOnly.setOnClickListener(new WifiOnlyToggleListener(this));

        Switch detectTextFromScreen =
                (Switch) findViewById(R.id.switch_detect_text_from_screen);
        detectTextFromScreen.setChecked(Preferences.isRunImgProc(this));
        detectTextFromScreen.setOnClickListener(new TextDetectToggleListener(this));

        Switch saveInGallery =
                (Switch) findViewById(R.id.switch_save_in_gallery);
        saveInGallery.setChecked(Preferences.isSaveInGallery(this));
        saveInGallery.setOnClickListener(new GallerySaveToggleListener(this));

        Switch saveInExternalStorage =
                (Switch) findViewById(R.id.switch_save_in_external_storage);
        if (AppUtils.hasExternalStorage(getApplicationContext())) {
            saveInExternalStorage.setChecked(Preferences.isSaveInSdCard(this));
            saveInExternalStorage.setOnClickListener(new ExternalStorageToggleListener(this));
        } else {
            // Not a valid options on this device. Hide it.
            Preferences.setSaveInSdCard(getApplicationContext(), false);
            saveInExternalStorage.setVisibility(View.GONE);
        }

        Switch automaticBackup =
                (Switch) findViewById(R.id.switch_save_automatically);
        automaticBackup.setChecked(Preferences.isAutoSave(this));
        automaticBackup.setOnClickListener(new AutoSaveToggleListener(this));

        final AppCompatRadioButton fixedHoursRadio =
                (AppCompatRadioButton) findViewById(R.id.reminder_radio_fixed_hours);

        final AppCompatRadioButton bestTimeRadio =
                (AppCompatRadioButton) findViewById(R.id.reminder_radio_best_time);

        ScreenInfoProto$ReminderConfig reminderTime = Preferences.getReminderConfig(this);

        final AppCompatEditText defaultInterval =
                (AppCompatEditText) findViewById(R.id.default_fixed_interval_reminder);

        // A missing config or mode 0 selects fixed hours, and only mode 1 selects best time. Any
        // other mode leaves both radios unchecked.
        fixedHoursRadio.setChecked(
                reminderTime == null || reminderTime.getPrefferedDefaultReminder() == 0);
        bestTimeRadio.setChecked(
                reminderTime != null && reminderTime.getPrefferedDefaultReminder() == 1);

        // The interval defaults to 2 hours when no config is stored.
        defaultInterval.setText(String.valueOf(reminderTime == null ?
                2 : reminderTime.getPrefferedTimeIntervalHours()));

        // setText above runs before this watcher is added, so loading the stored value does not
        // count as an edit. Each real edit switches to fixed-hours mode.
        defaultInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                Analytics.logAnalyticsClick(SettingsActivity.this, "chg_default_rem_interval");
                fixedHoursRadio.setChecked(true);
                bestTimeRadio.setChecked(false);
                try {
                    // Integer.valueOf rejects empty or partial text such as "" or "-"; such edits
                    // only switch the radios and store nothing.
                    updateReminder(0, Integer.valueOf(editable.toString()));
                } catch (final NumberFormatException e) {
                    // ignore, the user was not done inputting a number.
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start,
                                      final int before, final int count) {
            }
        });

        fixedHoursRadio.setOnClickListener(new FixedHoursClickListener(this, bestTimeRadio));

        AppCompatTextView defaultBestTimeView =
                (AppCompatTextView) findViewById(R.id.default_best_time_reminder);
        bestTimeRadio.setOnClickListener(
                new BestTimeClickListener(this, fixedHoursRadio, defaultBestTimeView));

        defaultBestTimeView
                .setOnClickListener(new BestTimeLabelClickListener(this, fixedHoursRadio, bestTimeRadio));


        defaultBestTimeView.setText(formatTime(reminderTime));

        (findViewById(R.id.default_best_time_reminder_button))
                .setOnClickListener(new BestTimeButtonClickListener(this, fixedHoursRadio, bestTimeRadio));
    }

    /**
     * Sets today's date to the stored best time, or 18:00 when no config exists, and formats it in
     * the short style of the configuration locale, for example "18:00" or "6:00 PM".
     */
    final String formatTime(ScreenInfoProto$ReminderConfig reminderTime) {
        final Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, reminderTime == null ?
                18 : reminderTime.getBestTimeHour());
        currentDate.set(Calendar.MINUTE, reminderTime == null ? 0 : reminderTime.getBestTimeMinutes());

        return SimpleDateFormat
                .getTimeInstance(SimpleDateFormat.SHORT, getResources().getConfiguration().locale)
                .format(currentDate.getTime());
    }

    /**
     * Seeds the picker with the stored best time and the device's 12- or 24-hour setting; the
     * chosen time goes to TimePickerListener.
     */
    final void showTimePicker() {
        final ScreenInfoProto$ReminderConfig reminderTime = Preferences.getReminderConfig(this);
        final Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, reminderTime.getBestTimeHour());
        currentDate.set(Calendar.MINUTE, reminderTime.getBestTimeMinutes());

        final TimePickerDialog timePicker =
                new TimePickerDialog(this, new TimePickerListener(this),
                        currentDate.get(Calendar.HOUR_OF_DAY),
                        currentDate.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(this));
        timePicker.show();
    }

    /**
     * mode 0 is fixed hours and 1 is best time, matching the radios in onResume, and an interval
     * of -1 keeps the stored hours. Example: updateReminder(0, 5) sets fixed mode with 5 hours,
     * while updateReminder(1, -1) only switches the mode.
     */
    final void updateReminder(final int mode, final int interval) {
        final ScreenInfoProto$ReminderConfig.Builder reminderTime =
                ScreenInfoProto$ReminderConfig.newBuilder(
                        Preferences.getReminderConfig(this));
        reminderTime.setPrefferedDefaultReminder(mode);
        if (interval != -1) {
            reminderTime.setPrefferedTimeIntervalHours(interval);
        }
        Preferences.setReminderConfig(getApplicationContext(),
                (ScreenInfoProto$ReminderConfig) reminderTime.build());
    }
}
