/*
 * A FrameLayout that inflates the settings layout off the main thread and, once the layout
 * arrives, gives each collapsible section a content listener. Each listener binds switches, a seek
 * bar, buttons and pickers to stored preferences when its section is first expanded. Clicks write
 * back through Preferences, some also logging to Analytics. The ad section checks connectivity,
 * purchase status and consent before it shows options. Reminder settings are stored as a
 * serialized message, Base64-encoded under one shared preference key. While the view is attached,
 * a content observer rebinds the sections when the configuration URI changes.
 */
package com.dalnonia.dalnonia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;

import app.overlay.ConnectivityReceiver;
import app.overlay.ConsentDialogHelper;
import app.overlay.ConsentUpdateListener;
import app.overlay.ImageQualityListener;
import app.overlay.Analytics;
import app.overlay.RefreshRegistry;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.BillingHelper;
import app.overlay.RemoteConfigManager;
import app.overlay.ReminderTextWatcher;
import app.overlay.SettingsPopulator;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsView extends FrameLayout {
    public static final String TAG = SettingsView.class.getSimpleName();

    /**
     * One consent helper for the whole view; refreshAdSection captures it for the consent
     * callbacks and the change-preferences button.
     */
    public final ConsentDialogHelper adManager = new ConsentDialogHelper();

    /**
     * Weak so the view never keeps the activity alive. It stays null until setActivity runs, and
     * the remove-ads and change-preferences handlers dereference it, so setActivity must be called
     * before those buttons are used.
     */
    public WeakReference<Activity> activityRef;

    public ContentObserver contentObserver;

    /**
     * Run only if non-null, by the cloud backup switch and the cloud status button respectively;
     * this class never assigns them.
     */
    public Runnable cloudSyncRunnable, cloudStatusRunnable;

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        long loadStart = SystemClock.elapsedRealtime();

        // AsyncLayoutInflater builds the views on a background thread and calls back on the main
        // thread. Until then this view has no children and every findViewById returns null, which
        // is why bindSettingsSections checks each section for null.
        final AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
        inflater.inflate(R.layout.settings_layout, null, (view, resid, parent) ->
                onLayoutInflated(loadStart, view, resid, parent)
        );
    }

    public void onLayoutInflated(long loadStart, View view, int resid, ViewGroup parent) {
        Point p = new Point();
        AppUtils.getRealScreenSize(view.getContext(), p);
        SystemClock.elapsedRealtime();

        // The sections exist only after this addView, so binding has to follow it.
        addView(view);

        bindSettingsSections();
    }

    /**
     * Binding is deferred: each section calls its listener only when its stub is inflated on first
     * expansion. Calling this again, as the content observer does, re-arms only sections that have
     * not been expanded yet; already expanded sections keep their earlier bindings.
     */
    public final void bindSettingsSections() {
        SettingsSection ads = findViewById(R.id.ad_preferences_section);
        if (ads != null) {
            ads.setSettingsSectionListener(this::refreshAdSection);
        }

        SettingsSection privacyPols = findViewById(R.id.privacy_section);
        if (privacyPols != null) {
            privacyPols.setSettingsSectionListener(settingsSection -> {
                // Looked up from the whole view rather than the section, so these ids must be
                // unique across all sections.
                SwitchMaterial analytics = findViewById(R.id.switch_analytics_collection_consent);
                analytics.setChecked(Preferences.isAnalytics(settingsSection.getContext().getApplicationContext()));
                analytics.setOnClickListener(v -> {
                    SwitchMaterial swt = (SwitchMaterial)v;
                    // A switch toggles before its click listener runs, so isChecked() is already
                    // the new state.
                    Analytics.setConsent(getApplicationContext(), swt.isChecked());
                });
            });
        }

        SettingsSection proFeatures = findViewById(R.id.pro_features);
        if (proFeatures != null) {
            proFeatures.setSettingsSectionListener(settingsSection -> {
                SwitchMaterial fullBrightness = findViewById(R.id.switch_set_brightness_to_maximum_in_fullscreen_mode);
                fullBrightness.setChecked(Preferences.isFullBrightnessInFs(getContext()));
                fullBrightness.setOnClickListener(v -> {
                    SwitchMaterial swt = (SwitchMaterial)v;
                    Preferences.setFullBrightnessInFs(getApplicationContext(), swt.isChecked());
                });
            });
        }

        SettingsSection gallerySavingSection = findViewById(R.id.options_for_storage);

        if (gallerySavingSection != null) {
            gallerySavingSection.setSettingsSectionListener(sd -> {
                AppCompatSeekBar imageQuality = findViewById(R.id.image_quality_seekbar);
                // Stored quality is converted to seek bar progress; ImageQualityListener handles
                // changes made by the user.
                imageQuality.setProgress(progressFromQuality(Preferences.getJpgQuality(getContext())));
                imageQuality.setOnSeekBarChangeListener(new ImageQualityListener(this));

                SwitchMaterial save = findViewById(R.id.switch_save_in_gallery);
                save.setChecked(Preferences.isSaveInGallery(getContext()));
                save.setOnClickListener(v -> {
                    Analytics.logAnalyticsClick(getApplicationContext(), "set:sv_gallery");
                    SwitchMaterial swt = (SwitchMaterial)v;
                    Preferences.setSaveInGallery(getApplicationContext(), swt.isChecked());
                    if (swt.isChecked()) {
                        // Permission is requested only when gallery saving is turned on; turning
                        // it off asks for nothing.
                        requestStoragePermission();
                    }
                });

                SwitchMaterial saveSD = findViewById(R.id.switch_save_in_external_storage);
                // Without external storage, a previously stored true is cleared and the switch is
                // hidden, so the setting cannot stay on with nowhere to save.
                if (AppUtils.hasExternalStorage(getApplicationContext()))
                {
                    saveSD.setChecked(Preferences.isSaveInSdCard(getContext()));
                    saveSD.setOnClickListener(v -> {
                        Analytics.logAnalyticsClick(getApplicationContext(), "set:sv_sdcard");
                        SwitchMaterial swt = (SwitchMaterial)v;
                        Preferences.setSaveInSdCard(getApplicationContext(), swt.isChecked());
                    });
                }
                else {
                    Preferences.setSaveInSdCard(getApplicationContext(), false);
                    saveSD.setVisibility(GONE);
                }

                SwitchMaterial saveAutomatically = findViewById(R.id.switch_save_automatically);
                saveAutomatically.setChecked(Preferences.isAutoSave(getContext()));
                saveAutomatically.setOnClickListener(v -> {
                    Analytics.logAnalyticsClick(getApplicationContext(), "set:sv_auto");
                    SwitchMaterial swt = (SwitchMaterial)v;
                    Preferences.setAutoSave(getApplicationContext(), swt.isChecked());
                });
            });
        }

        ///extra options like cloud saving
        SettingsSection extraOptions = findViewById(R.id.section_network_options);
        if (extraOptions != null) {
            extraOptions.setSettingsSectionListener(sd -> {
                SwitchMaterial onlineBackup = findViewById(R.id.switch_use_cloud_backup);
                onlineBackup.setChecked(Preferences.isOnlinePref(getContext()));
                MaterialButton cloudStatus = findViewById(R.id.cloud_status);
                // Turning backup on or off saves the preference, enables the status button only
                // while backup is on, then runs cloudSyncRunnable if set.
                AppUtils.setClickListenerWithLog(onlineBackup, "set:drive", v -> {
                   SwitchMaterial swb = (SwitchMaterial)v;

                   Preferences.setOnlinePref(v.getContext(), swb.isChecked());
                   cloudStatus.setEnabled(swb.isChecked());

                   AppUtils.runIfNotNull(cloudSyncRunnable);
                });
                // The status button starts in step with the stored backup preference, matching
                // what the switch handler keeps up afterwards.
                cloudStatus.setEnabled(Preferences.isOnlinePref(getContext()));
                AppUtils.setClickListenerWithLog(cloudStatus, "set:cloudstat", v -> AppUtils.runIfNotNull(cloudStatusRunnable));

                SwitchMaterial wifiOnly = findViewById(R.id.switch_use_backup_on_wifi_only);
                wifiOnly.setChecked(Preferences.isBackupOnWifiOnly(getContext()));
                wifiOnly.setOnClickListener(v -> {
                    Analytics.logAnalyticsClick(getApplicationContext(), "set:bk_w_wifi");
                    SwitchMaterial swt = (SwitchMaterial)v;
                    Preferences.setBackupOnWifiOnly(getApplicationContext(), swt.isChecked());
                    // After saving, connectivity state is re-announced and a refresh is scheduled,
                    // so the new Wi-Fi-only rule is applied right away instead of waiting for the
                    // next network change.
                    ConnectivityReceiver.notifyNetworkChanged(getApplicationContext());
                    RefreshRegistry.scheduleRefresh(v.getContext().getApplicationContext(), false);
                });
            });
        }

        SettingsSection reminders = findViewById(R.id.alarm_section);
        if (reminders != null) {
            reminders.setSettingsSectionListener(sd -> {
                final AppCompatRadioButton defaultOption = findViewById(R.id.reminder_radio_fixed_hours);
                final AppCompatRadioButton bestTimeOption = findViewById(R.id.reminder_radio_best_time);
                final AppCompatEditText editText = findViewById(R.id.default_fixed_interval_reminder);
                // May be null when nothing is stored. In that case the fixed-hours option is
                // checked, the interval shows 2 and the best time shows 18:00 from formatBestTime.
                final ScreenInfoProto$ReminderConfig reminderConfig = Preferences.getReminderConfig(getContext());
                // 0 selects fixed hours and 1 selects best time; any other stored value leaves
                // both radios unchecked.
                defaultOption.setChecked(reminderConfig == null || reminderConfig.getPrefferedDefaultReminder() == 0);
                bestTimeOption.setChecked(reminderConfig != null && reminderConfig.getPrefferedDefaultReminder() == 1);
                editText.setText(String.valueOf(
                        reminderConfig == null?
                                2 :
                                reminderConfig.getPrefferedTimeIntervalHours()
                ));

                editText.addTextChangedListener(new ReminderTextWatcher(this, editText, defaultOption, bestTimeOption));

                // The radios are cleared by hand in each handler, which is what keeps the two
                // options exclusive. -1 keeps the stored interval.
                defaultOption.setOnClickListener(v -> {
                    bestTimeOption.setChecked(false);
                    saveReminderConfig(0,-1);
                });
                final AppCompatTextView textView = findViewById(R.id.default_best_time_reminder);
                bestTimeOption.setOnClickListener(v -> {
                    defaultOption.setChecked(false);
                    // Delegates to the time label's click, so picking this radio saves option 1
                    // and opens the picker just like tapping the time.
                    textView.performClick();
                });
                textView.setOnClickListener(v -> {
                    saveReminderConfig(1,-1);

                    defaultOption.setChecked(false);
                    bestTimeOption.setChecked(true);

                    showBestTimePicker();
                });
                textView.setText(formatBestTime(reminderConfig));

                // Same steps as the time label's click: store option 1, check the best-time radio,
                // open the picker.
                findViewById(R.id.default_best_time_reminder_button).setOnClickListener(v -> {
                    saveReminderConfig(1,-1);

                    defaultOption.setChecked(false);
                    bestTimeOption.setChecked(true);

                    showBestTimePicker();
                });
            });
        }

        // Screen recording quality, read by the capture service when a recording starts.
        SettingsSection videoQuality = findViewById(R.id.video_quality_section);
        if (videoQuality != null) {
            videoQuality.setSettingsSectionListener(new SettingsPopulator());
        }

        SettingsSection licenses = findViewById(R.id.licenses_section);
        if (licenses != null) {
            licenses.setSettingsSectionListener(sd -> {
                // Searched inside this section only; tapping opens the open source licenses
                // screen.
                AppUtils.setClickListenerWithLog(sd.findViewById(R.id.button_show_open_source_notices), "opensourcenot", v -> getContext().startActivity(new Intent(getContext(), OssLicensesMenuActivity.class)));
            });
        }

        ViewGroup debugSection = findViewById(R.id.debug_section);
        if (debugSection != null) {
            // Hidden every time the sections are bound, whatever the layout declares.
            debugSection.setVisibility(GONE);
        }
    }

    /**
     * Gives static callers access to the private application context helper.
     */
    public static Context contextOf(SettingsView view) {
        return view.getApplicationContext();
    }

    public static void enableDefaults(Context c) {
        Preferences.setOrganizeScreenshots(c, true);
        Preferences.setOwnsAt(c, true);
        Preferences.setSaveInGallery(c, true);
    }

    /**
     * Clears one more flag than enableDefaults sets: SD card saving is turned off here but never
     * turned on there.
     */
    public static void disableDefaults(Context c) {
        Preferences.setOrganizeScreenshots(c, false);
        Preferences.setOwnsAt(c, false);
        Preferences.setSaveInSdCard(c, false);
        Preferences.setSaveInGallery(c, false);
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    public final void requestStoragePermission() {
        // The permission screen starts only while WRITE_EXTERNAL_STORAGE is not granted, so
        // repeated toggles do nothing once it is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            WriteExternalStoragePermissionActivity.start(getContext(), false);
        }
    }

    public final void setSectionLoading(SettingsSection section, boolean loading) {
        AppUtils.setVisibilitySafe(section.findViewById(R.id.progress_bar), loading? VISIBLE: GONE);
        // INVISIBLE rather than GONE keeps the preferences' space while the spinner shows, so the
        // section height does not collapse during loading.
        AppUtils.setVisibilitySafe(section.findViewById(R.id.preferences_wrapper), loading? INVISIBLE: VISIBLE);
    }

    /**
     * Status 2 hides remove-ads and change-preferences and shows the already-bought text, with no
     * consent request. Status 1 disables remove-ads, shows the pending payment text and then takes
     * the consent path, as every other status does. With no network connection only the offline
     * text shows and nothing else runs.
     */
    public final void refreshAdSection(SettingsSection section) {
        // Clears any spinner from an earlier run before branching, so the offline branch does not
        // leave the section in a loading state.
        setSectionLoading(section, false);

        if (!AppUtils.isNetworkConnected(section.getContext())) {
            AppUtils.setVisibilitySafe(section.findViewById(R.id.text_no_internet_connection), VISIBLE);
            AppUtils.setVisibilitySafe(section.findViewById(R.id.wrapper_pref_and_progressbar), View.GONE);

            return;
        }

        AppUtils.setVisibilitySafe(section.findViewById(R.id.text_no_internet_connection), GONE);
        if (Preferences.getAdsRemStatus(getContext()) == 1) {
            View rem = section.findViewById(R.id.button_remove_ads);
            if (rem != null) rem.setEnabled(false);
            AppUtils.setVisibilitySafe(section.findViewById(R.id.text_pending_payment), VISIBLE);
        } else if (Preferences.getAdsRemStatus(getContext()) == 2) {
            AppUtils.setVisibilitySafe(section.findViewById(R.id.button_remove_ads), GONE);
        }
        if (Preferences.getAdsRemStatus(getContext()) == 2) {
            AppUtils.setVisibilitySafe(section.findViewById(R.id.button_change_ad_prefs), GONE);
            AppUtils.setVisibilitySafe(section.findViewById(R.id.text_you_already_bought_ads_remover), VISIBLE);
        }
        else {
            // The section stays in a loading state until one of the two consent runnables below
            // resets it.
            setSectionLoading(section, true);
            final Context applicationContext = section.getContext().getApplicationContext();
            AppUtils.setClickListenerWithLog(section.findViewById(R.id.button_remove_ads), "adRemSet",
                    v -> onRemoveAdsClicked(section, v));
            final ConsentDialogHelper helper = this.adManager;
            final Runnable onConsentReady = () -> {
                AppUtils.setVisibilitySafe(section.findViewById(R.id.progress_bar), GONE);
                AppUtils.setVisibilitySafe(section.findViewById(R.id.preferences_wrapper), VISIBLE);
                AppUtils.setVisibilitySafe(section.findViewById(R.id.button_change_ad_prefs), VISIBLE);
                // The change-preferences button reopens the consent flow with its second argument
                // true, shows the spinner and then hides it through the two callbacks, and passes
                // the activity from the weak reference, which may be null.
                AppUtils.setClickListenerWithLog(
                        section.findViewById(R.id.button_change_ad_prefs), "adPrefChg",
                        v ->
                                helper.checkConsent(
                                        section.getContext(), true,
                                        () -> {
                                            setSectionLoading(section, true);
                                        },
                                        () -> {
                                            setSectionLoading(section, false);
                                        },
                                        activityRef.get()
                                )
                );
            };
            final Runnable onConsentUnavailable = () -> {
                setSectionLoading(section, false);
                AppUtils.setVisibilitySafe(section.findViewById(R.id.button_change_ad_prefs), GONE);
            };
            // A consent update is requested only when the remote GDPR flag is off and the country
            // check passes, and ConsentUpdateListener gets both outcomes. Otherwise the
            // unavailable path runs at once and hides the change-preferences button.
            if (!RemoteConfigManager.isDsatGdpr() && AppUtils.isUnlistedCountry(applicationContext)) {
                ConsentDialogHelper.requestConsentUpdate(applicationContext,
                        new ConsentUpdateListener(helper, applicationContext, onConsentUnavailable, onConsentReady));
            }
            else {
                AppUtils.runIfNotNull(onConsentUnavailable);
            }
        }
    }

    /**
     * Ignored if the activity is gone. When the billing flow reports back, the section is
     * refreshed so a new purchase status shows.
     */
    public void onRemoveAdsClicked(SettingsSection section, View view) {
        final Activity activity = activityRef.get();

        if (activity != null) {
            BillingHelper.launchRemovalFlow(activity, () -> refreshAdSection(section));
        }
    }

    public final void showBestTimePicker() {
        // Used without a null check. The callers store option 1 just before calling, so a saved
        // config is expected to exist here.
        final ScreenInfoProto$ReminderConfig reminderConfig = Preferences.getReminderConfig(getContext());
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, reminderConfig.getBestTimeHour());
        calendar.set(Calendar.MINUTE, reminderConfig.getBestTimeMinutes());

        // The picker opens at the stored best time and follows the system 12- or 24-hour setting.
        final TimePickerDialog dialog = new TimePickerDialog(
                getContext(),
                (timePicker, hourOfDay, minute) -> onBestTimeSet(hourOfDay, minute),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext()));
        AppUtils.showDialogSafe(dialog, null);
    }

    /**
     * Null falls back to 18:00. That time is formatted in the short style of the current locale,
     * for example 6:00 PM for US English.
     */
    public final String formatBestTime(ScreenInfoProto$ReminderConfig c) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, c == null? 18: c.getBestTimeHour());
        calendar.set(Calendar.MINUTE, c == null? 0: c.getBestTimeMinutes());

        return SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT, getResources().getConfiguration().locale).format(calendar.getTime());
    }

    /**
     * Starts from the stored config so other fields are kept, sets the option, and changes the
     * interval only when it is not -1. It then writes the message bytes as URL-safe Base64 with no
     * line breaks under the key the reminder settings share.
     */
    public final void saveReminderConfig(int defaultReminderOption, int intervalHours) {
        final ScreenInfoProto$ReminderConfig.Builder prefs = ScreenInfoProto$ReminderConfig.newBuilder(Preferences.getReminderConfig(getContext()));
        prefs.setPrefferedDefaultReminder(defaultReminderOption);

        if (intervalHours != -1) {
            prefs.setPrefferedTimeIntervalHours(intervalHours);
        }

        Preferences.setSharedPrefValue(getApplicationContext(), "reminder_default_interval", Base64.encodeToString(prefs.build().toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP), false, false);
    }

    /**
     * Always switches to the best-time option, stores the picked hour and minute under the same
     * key saveReminderConfig uses, and refreshes the label from the new config.
     */
    public final void onBestTimeSet(int hour, int minutes) {
        final ScreenInfoProto$ReminderConfig reminderConfig = Preferences.getReminderConfig(getContext());
        final ScreenInfoProto$ReminderConfig.Builder prefs = ScreenInfoProto$ReminderConfig.newBuilder(reminderConfig);
        prefs.setPrefferedDefaultReminder(1);
        prefs.setBestTimeHour(hour);
        prefs.setBestTimeMinutes(minutes);
        final ScreenInfoProto$ReminderConfig build = prefs.build();
        Preferences.setSharedPrefValue(getApplicationContext(), "reminder_default_interval", Base64.encodeToString(build.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP), false, false);

        AppCompatTextView textView = findViewById(R.id.default_best_time_reminder);
        textView.setText(formatBestTime(build));
    }

    // Maps a JPEG quality between 60 and 100 to a seek bar progress between 0 and 100
    public final int progressFromQuality(int quality) {
        final int max = 100;
        final int min = 60;
        final int delta = max - min;

        // For example, quality 80 gives (80-60)*100/40 = 50, and 75 gives 37.5, which truncates to
        // 37. 60 maps to 0 and 100 to 100.
        return (int)((quality - min) * 100.0f / delta);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Any earlier observer is removed before a new one is created, so repeated attaches never
        // leave two registered.
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        // The main-looper handler delivers onChange on the UI thread, where bindSettingsSections
        // may touch views.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                bindSettingsSections();
            }
        };
        // Passing true also reports changes on URIs below this one.
        getContext().getContentResolver().registerContentObserver(DataContentProvider.CONFIGURATION_CHANGES_URI, true, contentObserver);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulled so the next attach starts from a clean state.
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static boolean isFeatureAvailable() {
        return false;
    }

    /**
     * Shows the settings in a dialog over the given activity.
     */
    public static void open(Activity activity) {
        // The layout is inflated in the background, so the dialog's content appears only once that
        // inflation finishes.
        SettingsView view = new SettingsView(activity, null);
        view.setActivity(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // The library closes it when it pauses.
        if (activity instanceof ProcessImageActivity) {
            ((ProcessImageActivity) activity).settingsDialog = dialog;
        }
        AppUtils.showDialogSafe(dialog, null);
    }

    public static void startSettings(Context c) {
        // Explicit component intent: the action and null data do not affect which screen opens.
        c.startActivity(new Intent(Intent.ACTION_VIEW, null, c, SettingsActivity.class));
    }
}
