/*
 * Hosts a ViewPager of saved screenshots in which pages 0 and 1 are list pages and every higher
 * index shows one thumbnail. Around that pager it handles incoming intents, storage permissions,
 * Google Drive backup sign-in, fullscreen mode and a promo ad strip. onCreate builds the pager and
 * the OAuth credential and calls setupPagerAndAssistant, which onResume also calls once per
 * resume. That method asks for storage permissions and then calls continueResume, which handles
 * the pending intent and starts a screenshot import. Cloud sign-in goes from
 * showCloudConnectionDialog to signInIfNeeded, then the request-1004 result in onActivityResult,
 * checkCloudSignIn and finally CloudBackup.attachActivity; the online flag in Preferences is
 * checked at each step and set back to false on failure paths. Static nested classes hold the
 * activity through WeakReference, so callbacks registered elsewhere do nothing once it has been
 * collected.
 */
package com.dalnonia.dalnonia;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.assist.AssistContent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.overlay.AchievementUnlocker;
import app.overlay.Analytics;
import app.overlay.RemoteConfigManager;
import app.overlay.AppUtils;
import app.overlay.BackgroundTask;
import app.overlay.AudioAwareContextWrapper;
import app.overlay.BillingHelper;
import app.overlay.CacheResetter;
import app.overlay.CardAdapter;
import app.overlay.CardThumbnailLayout;
import app.overlay.CloudBackup;
import app.overlay.ConsentDialogHelper;
import app.overlay.DeviceCheck;
import app.overlay.EditsRelay;
import app.overlay.CrashLogger;
import app.overlay.FileDownloader;
import app.overlay.FileHelper;
import app.overlay.ImportProgressController;
import app.overlay.PageSettings;
import app.overlay.Preferences;
import app.overlay.ProcessImageRunnable;
import app.overlay.EnterFullscreenRunnable;
import app.overlay.PromoManager;
import app.overlay.PromoView;
import app.overlay.RecentsTabHost;
import app.overlay.RefreshRegistry;
import app.overlay.ScreenshotImporter;
import app.overlay.SelectionController;
import app.overlay.ShareController;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailLoader;
import app.overlay.ThumbnailPagerAdapter;
import app.overlay.ThumbnailRequest;

import com.android.billingclient.api.BillingClient;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity itself is the permission callback target, so the Runnables stored by
 * requestPermission are run from onRequestPermissionsResult on this same instance.
 */
public class ProcessImageActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = ProcessImageActivity.class.getSimpleName();
    /**
     * Static, so it is shared by all instances. onBackPressed reads it on the exit path; when it
     * is true, the method hides the content, starts the home screen and sets it back to false.
     */
    public static final AtomicBoolean exitRequested = new AtomicBoolean(false);
    /**
     * Static guard that lets checkCloudSignIn call CloudBackup.attachActivity once, unless uploads
     * are pending. It is reset by a successful sign-in result (1004), by any 1007 result, by
     * refreshCloudState when offline, and by continueResume when it drops a stale cloud dialog.
     */
    public static boolean driveAuthRequested;
    /**
     * Created in onCreate with the drive.file scope and an exponential back-off. Its selected
     * account comes from the Firebase user's email in attachGoogleAccount, so
     * getSelectedAccountName stays null until a Firebase sign-in has happened.
     */
    public GoogleAccountCredential credential;
    /**
     * Kept in a field because RefreshRegistry only receives a WeakReference to it. Without this
     * strong reference the lambda could be collected, and cloud progress updates would stop
     * arriving.
     */
    public RefreshRegistry.RefreshListener connectionListener;
    public Dialog assistantDialog;
    public BillingHelper cloudSync;
    public CustomViewPager pager;
    /**
     * Set by onActivityResult so that the handleIncomingIntent call in the following resume skips
     * the current intent once. onNewIntent clears it so that a newly delivered intent is never
     * skipped.
     */
    public boolean skipNextIntent = false;
    /**
     * Set to true only by FullscreenToggleTask and back to false only by exitFullscreen.
     * onPageChanged reads it to keep the title and buttons hidden while it is true.
     */
    public boolean fullscreen = false;
    public Handler mainHandler = null;
    /**
     * Set by requestPermission. onRequestPermissionsResult treats a denial that arrives less than
     * 300 ms after this time differently from a slower one.
     */
    public long permissionRequestTime = 0L;
    /**
     * Set by onRequestPermissionsResult. The next setupPagerAndAssistant then skips its permission
     * chain, because the result callback has already run the granted or denied action; that method
     * sets it back to false.
     */
    public boolean permissionResultReceived = false;
    /**
     * The callbacks for the single pending permission request. A new requestPermission call
     * overwrites both, so requests run one after another: the read request is made from inside the
     * write request's granted action.
     */
    public Runnable permissionGrantedAction = null;
    public Runnable permissionDeniedAction = null;
    /**
     * Brightness settings saved by setBrightnessAndRun before forcing maximum brightness in
     * fullscreen, and restored by exitFullscreen. The defaults apply when nothing could be read.
     */
    public int originalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    public int originalBrightness = 255;
    public EmptyAsyncTask backgroundTask = null;
    public boolean signInSkipped = false;
    public long startTime = 0L;
    public Dialog cloudDialog = null;
    public Dialog betterSignInDialog = null;
    public Dialog settingsDialog = null;
    /**
     * Set to true in onCreate. handleIncomingIntent clears it either in one of its action branches
     * or in its fallback branch, so the fallback load (sign-in check plus
     * loadThumbnailsFromIntent) runs at most once per creation.
     */
    public boolean needsIntentHandling = false;
    public final Point screenSize = new Point();
    /**
     * onResume only calls setupPagerAndAssistant when this is true. It becomes true after onCreate
     * has built the pager and credential, and stays false when onCreate defers to onboarding.
     */
    public boolean created = false;
    /**
     * Makes setupPagerAndAssistant run once per resume, even though onCreate and onResume both
     * call it on first launch. onPause clears it.
     */
    public boolean setupOnResumeDone = false;
    public boolean needsServiceRestart = false;
    /**
     * Consent helper; its dialog is dismissed in onPause, and it runs the GDPR consent check in
     * setupPagerAndAssistant.
     */
    public final ConsentDialogHelper adsHolder = new ConsentDialogHelper();
    public boolean adsLoaded = false;
    /**
     * Set when onCreate skipped building the UI. onResume then starts onboarding and finishes this
     * activity instead of setting anything up.
     */
    public boolean startedFromOnboarding = false;

    static {
        new ArrayList<>();
        // Static initializer that puts the shared Drive-authorization guard in its initial state
        // when the class loads.
        driveAuthRequested = false;
    }

    /**
     * Reached through FragmentListener.onThumbnailsChanged. It refreshes thumbnails on the list
     * fragment at pager index 1, and does nothing if the pager has fewer than two pages.
     */
    public static void enableFragmentOverlay(ProcessImageActivity activity) {
        RecentsTabHost fragment = activity.getFirstFragment();
        if (fragment != null) {
            fragment.updateThumbnails(true);
        }
    }

    public static void postCloudProgress(ProcessImageActivity activity, boolean running) {
        activity.runOnUiThread(() -> {
        });
    }

    /**
     * Called from CloudCallbacks.onBackupBlocked, so its work is posted to the UI thread. It turns
     * the online flag off and then, if a network is present, reopens the connection dialog; that
     * dialog sets the flag back on and starts sign-in again.
     */
    public static void resetSignInState(ProcessImageActivity activity) {
        activity.runOnUiThread(() -> {
            Preferences.setOnlinePref(activity.getApplicationContext(), false);
            if (AppUtils.isNetworkConnected(activity.getApplicationContext())) {
                activity.showCloudConnectionDialog(null);
            }
        });
    }

    /**
     * Finishes right after launching, so the fast-track screen replaces this activity instead of
     * stacking on top of it.
     */
    public static void openFastTrackAndFinish(ProcessImageActivity activity) {
        FastTrackActivity.launch(activity);
        activity.finish();
    }

    /**
     * Only the fragment currently shown may change the shared save/delete buttons, so selections
     * reported by other pages are ignored. isSaved(region) true shows delete and hides save.
     */
    public static void onThumbnailSelected(ProcessImageActivity activity, RecentsTabHost fragment,
                                           ThumbnailRequest.CropRect region) {
        Fragment currentFragment = activity.getCurrentFragment();
        new StringBuilder("Selected new thumbnail rect = ").append(region.bounds).append(" angle = ")
                .append(0.0F).append(" currentFragment = ").append(currentFragment).append(" fragment = ")
                .append(fragment).toString();
        if (currentFragment != null && currentFragment.equals(fragment)) {
            activity.setDeleteButtonVisible(fragment.isSaved(region));
        }
    }

    /**
     * The progress layout is inflated on demand. showSharingProgressLayout must run first when
     * showing, or findViewById would return null for the bar.
     */
    public static void showGeneralProgress(ProcessImageActivity activity, boolean show) {
        if (show) {
            activity.showSharingProgressLayout();
        }
        activity.setProgressBarVisible(activity.findViewById(R.id.progress_bar_general), show);
    }

    public static void setSharingProgressVisible(ProcessImageActivity activity, boolean visible) {
        if (visible) {
            activity.showSharingProgressLayout();
        }
        activity.setProgressBarVisible(activity.findViewById(R.id.progress_bar_for_sharing), visible);
    }

    /**
     * Ensures the sharing progress layout exists, then sets the bar's value. The bar's range is
     * whatever the inflated layout declares.
     */
    public static void setSharingProgress(ProcessImageActivity activity, int progress) {
        activity.showSharingProgressLayout();
        ((ProgressBar) activity.findViewById(R.id.progress_bar_for_sharing)).setProgress(progress);
    }

    /**
     * Sends through a PendingIntent whose request code is the current time truncated to int, so
     * separate calls normally get separate PendingIntents. A non-activity context needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity; a send failure is only logged.
     */
    public static void launchSavedList(final Context context) {
        final Intent listIntent = new Intent(context, ProcessImageActivity.class);
        listIntent.setAction(Intent.ACTION_VIEW);
        if (!(context instanceof Activity)) {
            listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        final PendingIntent intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), listIntent, 0);
        try {
            intent.send();
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "launchSavedList launch", null);
        }
    }

    /**
     * Restores the list position carried in the "ib" bundle built by buildIntentForRow. A stored
     * index i becomes startPosition i + 1 and, when at least one selection exists, pager item i +
     * 2. For example, index 3 gives pager item 5. With no selections, the pager goes to page 0.
     */
    public final void loadThumbnailsFromIntent(final boolean apiCallNeeded) {
        final Bundle bundle = getIntent().getBundleExtra("ib");
        String query = "";
        if (bundle != null) {
            query = bundle.getString("query", "");
        }
        // Null when there is no bundle or no tagsFilter key; the adapter then loads without a tag
        // filter.
        final long[] tagsFilter = parseTagsFilter(bundle);
        int startPosition;
        if (bundle == null || !bundle.containsKey("position")) {
            startPosition = 0;
        } else {
            startPosition = bundle.getInt("position") + 1;
        }
        final ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) pager.getAdapter();
        if (adapter != null) {
            // Turns off the adapter's automatic updates before loading; callers in this class pass
            // false, leaving the flag as it is.
            if (apiCallNeeded) {
                adapter.autoUpdate = false;
            }
            adapter.loadResults(query, startPosition, tagsFilter);
        }
        final int currentPosition = DataContentProvider.getSelectionCount(this) <= 0 ? 0 : startPosition + 1;
        pager.setCurrentItem(currentPosition, false);
        final int finalStartPosition = startPosition;
        // Posted rather than called directly so it runs after setCurrentItem has laid out the new
        // page. The handler fires with the pager index set just above.
        mainHandler.post(() -> onPageChanged(currentPosition));
    }

    /**
     * Reads the full physical display size, including system bars, so that the assist
     * configuration helper gets real pixel bounds.
     */
    public void onReRunAssistYes(final DialogInterface dialog, final int which) {
        final Point realSize = new Point();
        AppUtils.getRealMetrics(getWindowManager(), realSize);
        Analytics.logDebug(Analytics.appContext, "yesReRunAssistConfig");
        ScreenshotCaptureService.startAssistConfigHelperWithoutEdge(this, AppUtils.isDisplayAtNativeOrientation(this), realSize);
    }

    /**
     * Recording the "don't ask again" box also happens on dismiss, through the same
     * clearAssistantDialog call.
     */
    public void onReRunAssistNo(final CheckBox checkBox, final DialogInterface dialogInterface, final int which) {
        Analytics.logDebug(Analytics.appContext, "noReRunAssistConfig");
        clearAssistantDialog(checkBox);
    }

    /**
     * Opens a modal "connecting" dialog and starts sign-in. The cancel button and the back key
     * both lead to cancelCloudBackup, which turns backup off and runs pendingRunnable. Does
     * nothing if the activity is already destroyed, since a dialog cannot be shown for it.
     */
    public final void showCloudConnectionDialog(final Runnable pendingRunnable) {
        if (isDestroyed()) {
            return;
        }
        setGeneralProgressShown(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.cloud_connection_process, null);
        builder.setView(dialogLayout);
        cloudDialog = builder.create();
        // Touching outside the dialog does not dismiss it. The key listener below maps the back
        // key to cancel(), which fires the cancel listener, so back still aborts the connection.
        cloudDialog.setCancelable(false);
        dialogLayout.findViewById(R.id.cancel_backup).setOnClickListener(v -> {
            Analytics.logAnalyticsClick(getApplicationContext(), "cloudp_cancel");
            cancelCloudBackup(pendingRunnable);
        });
        cloudDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Logged for any key event that reaches the dialog, before the key code is checked.
            Analytics.logAnalyticsClick(getApplicationContext(), "cloudp_back");
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.cancel();
                return true;
            }
            return false;
        });
        cloudDialog.setOnCancelListener(dialog -> cancelCloudBackup(pendingRunnable));
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.cloud_connecting_animation);
        dialogLayout.findViewById(R.id.cloud_behind).startAnimation(animation);
        AppUtils.showDialogSafe(cloudDialog, null);
        // The flag is turned on before sign-in starts so that checkCloudSignIn, run later from
        // onActivityResult, goes ahead; any failure along the way sets it back to false.
        Preferences.setOnlinePref(getApplicationContext(), true);
        signInIfNeeded(pendingRunnable);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so resources and services are
        // reached through AudioAwareContextWrapper.
        super.attachBaseContext(new AudioAwareContextWrapper(base));
    }

    /**
     * Reverses enterFullscreen and puts back the brightness saved by setBrightnessAndRun. Returns
     * at once when not in fullscreen, so repeated calls (continueResume and onPageChanged both
     * call it) are harmless.
     */
    public final void exitFullscreen() {
        if (!fullscreen) {
            return;
        }
        fullscreen = false;
        final RecentsTabHost fragment = getFirstFragment();
        if (fragment != null) {
            fragment.isPaused = false;
            // A refresh requested while the fragment was paused is deferred; it is replayed here,
            // once, when fullscreen ends.
            if (fragment.refreshPending) {
                fragment.refreshPending = false;
                fragment.refreshIfVisible(fragment.pendingRefreshRunnable);
            }
        }
        AppUtils.setOrientationSafe(this, ActivityInfo.SCREEN_ORIENTATION_USER);
        AppUtils.setWindowChildVisibility(getWindow(), R.id.screenshot_view_buttons, View.VISIBLE);
        View title = findViewById(R.id.title);
        if (title != null) {
            title.setVisibility(View.VISIBLE);
        }
        // Clearing all system UI flags brings back the status and navigation bars hidden for
        // fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(0);
        // Restore the brightness settings saved before entering fullscreen
        try {
            // When the saved mode was manual, the mode forced by setBrightnessAndRun already
            // matches it, so only the level is restored. Otherwise, switching back to automatic is
            // enough. Writing system settings without the WRITE_SETTINGS grant throws, which is
            // why failures are ignored.
            if (originalBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the cloud status dialog's network label. It closes that dialog first so that it
     * does not stay behind the settings screen.
     */
    public void onSettingsClick(final Dialog dialog, final View v) {
        Analytics.logAnalyticsClick(getApplicationContext(), "settings_cs_btn");
        if (dialog != null) {
            AppUtils.dismissDialog(dialog);
        }
        Analytics.logAnalyticsClick(getApplicationContext(), "sv_settings_btn");
        SettingsView.open(this);
    }

    /**
     * Moves backup sign-in one step forward when the online flag is on. If Play services are
     * missing, it turns backup off and offers the system fix (its result comes back as request
     * 1008). If there is no account, it signs in. Otherwise it attaches the Drive client once, or
     * again whenever uploads are pending.
     */
    public final void checkCloudSignIn() {
        if (!Preferences.isOnlinePref(getApplicationContext())) {
            return;
        }
        // Copies the Firebase user's email into the credential so that the account-name check
        // below reflects the current sign-in.
        attachGoogleAccount();
        if (!checkPlayServices(true)) {
            dismissCloudDialog();
            Preferences.setOnlinePref(getApplicationContext(), false);
            setCloudProgress(false);
            final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                AppUtils.showDialogSafe(GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1008), null);
            }
        } else if (credential.getSelectedAccountName() == null) {
            signInIfNeeded(null);
        } else if (!driveAuthRequested || CloudBackup.hasPendingUploads(getApplicationContext())) {
            driveAuthRequested = true;
            CloudBackup.attachActivity(credential, this);
        }
    }

    /**
     * Dispatches on the intent action. Most handled branches replace the activity's intent with an
     * empty one, so a later resume does not replay it. When skipNextIntent is set, the intent is
     * ignored once. The open_saved_thumbnail branch reads its bundle through getIntent() rather
     * than from this parameter.
     */
    public final void handleIncomingIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final String type = intent.getType();
        if (skipNextIntent) {
            skipNextIntent = false;
            return;
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Only image MIME types are imported; other types still reach the setIntent below,
            // which clears the intent.
            if (type.startsWith("image/")) {
                Analytics.logSelectContent(getApplicationContext(), getString(R.string.analytics_open),
                        getString(R.string.analytics_handle_send_multiple), getString(R.string.analytics_content_image));
                String log = "intent.getExtras() = " + intent.getExtras();
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                    }
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        addPickedImages(extras.getParcelableArrayList(Intent.EXTRA_STREAM));
                    }
                }
            }
            setIntent(new Intent());
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Analytics.logSelectContent(getApplicationContext(), getString(R.string.analytics_open),
                        getString(R.string.analytics_handle_send), getString(R.string.analytics_content_image));
                final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Decode bounds use the short screen side as width and the long side as height,
                // whatever the current orientation. A 2340x1080 landscape reading becomes 1080 by
                // 2340.
                final Bitmap bitmap = ThumbnailRequest.decodeImageUri(getApplicationContext(), imageUri,
                        Math.min(screenSize.x, screenSize.y), Math.max(screenSize.x, screenSize.y));
                if (bitmap == null) {
                    // Returns without clearing the intent, so a failed decode is attempted again
                    // on the next resume.
                    return;
                }
                try {
                    FastTrackActivity.processScreenshot(getApplicationContext(), bitmap, false, "send");
                    // The shared image is handed to the fast-track pipeline and this activity
                    // closes, without showing the pager.
                    finish();
                } catch (IOException e) {
                    CrashLogger.logException(e, TAG, "handleSendImage", null);
                }
            }
        } else if ("com.dalnonia.dalnonia.open_saved_thumbnail".equals(action)) {
            Analytics.logSelectContent(getApplicationContext(), getString(R.string.analytics_open),
                    getString(R.string.analytics_handle_open_saved), getString(R.string.analytics_content_image));
            loadThumbnailsFromIntent(false);
            needsIntentHandling = false;
            setIntent(new Intent());
        } else if ("com.dalnonia.com.dalnonia.dalnonia.handle_notification".equals(action)) {
            Analytics.logSelectContent(getApplicationContext(), getString(R.string.analytics_open),
                    getString(R.string.analytics_handle_notification), getString(R.string.analytics_content_reminder));
            boolean found = false;
            try {
                final ScreenInfoProto$Reminder reminder =
                        ScreenInfoProto$Reminder.parseFrom(intent.getByteArrayExtra("reminder_info"));
                // Row id under the key "derrsid", which differs from the "deersid" key used by the
                // edit branch and openEditScreenshot. The cursor query passes the id as the
                // selection string.
                final long imageRowId = intent.getLongExtra("derrsid", -1L);
                reminder.getNotificationId();
                final Cursor thumbnailInfoCursor = getContentResolver()
                        .query(DataContentProvider.SCREENSHOT_ID_URI, null, String.valueOf(imageRowId), null, null);
                if (thumbnailInfoCursor != null) {
                    ScreenInfoProto$ThumbnailInfo currentInfo;
                    if (thumbnailInfoCursor.getCount() > 0) {
                        thumbnailInfoCursor.moveToFirst();
                        currentInfo = FileHelper.thumbnailInfoFromCursor(thumbnailInfoCursor);
                    } else {
                        currentInfo = null;
                    }
                    thumbnailInfoCursor.close();
                    final ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) pager.getAdapter();
                    if (adapter != null) {
                        adapter.loadResults("", 0, null);
                        // A row the adapter does not find gives -1, which lands on page 1, the
                        // list.
                        final int currentPosition = adapter.indexOf(currentInfo);
                        // Pages 0 and 1 are list pages, so the row at index i is pager item i + 2,
                        // as in the edit branch below; a row not found (-1) lands on page 1.
                        pager.setCurrentItem(currentPosition + 2, false);
                    }
                    // The reminder's notification is removed once the row has been shown, using
                    // the id parsed from the same bytes.
                    NotificationsService.cancelNotification(this, reminder.getNotificationId());
                    found = true;
                    needsIntentHandling = false;
                    setIntent(new Intent());
                }
            } catch (final InvalidProtocolBufferException e) {
                CrashLogger.logException(e, TAG, "ProcImg caught", null);
            }
            // If the cursor is null or the reminder bytes fail to parse, found stays false: a
            // toast is shown and the activity closes.
            if (!found) {
                AppUtils.showToast(getApplicationContext(), R.string.toast_sorry_error_rec_not_info, 1);
                finish();
            }
        } else if ("com.dalnonia.dalnonia.edit_screenshot".equals(action)) {
            // Reads from the intent parameter, so when this runs from onNewIntent the row id
            // comes from the newly delivered intent.
            final long imageRowId = intent.getLongExtra("deersid", -1L);
            final Cursor thumbnailInfoCursor = getContentResolver()
                    .query(DataContentProvider.SCREENSHOT_ID_URI, null, String.valueOf(imageRowId), null, null);
            if (thumbnailInfoCursor == null) {
                // Returns without clearing the intent when the provider yields no cursor.
                return;
            }
            ScreenInfoProto$ThumbnailInfo currentInfo;
            if (thumbnailInfoCursor.getCount() > 0) {
                thumbnailInfoCursor.moveToFirst();
                currentInfo = FileHelper.thumbnailInfoFromCursor(thumbnailInfoCursor);
            } else {
                currentInfo = null;
            }
            thumbnailInfoCursor.close();
            final ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                adapter.loadResults("", 0, null);
                final int currentPosition = adapter.indexOf(currentInfo);
                // A missing row (-1) lands on page 1.
                pager.setCurrentItem(currentPosition + 2, false);
                // As for a saved thumbnail: the page listener may not be registered yet.
                mainHandler.post(() -> onPageChanged(currentPosition + 2));
            }
            needsIntentHandling = false;
            setIntent(new Intent());
        } else if (needsIntentHandling) {
            needsIntentHandling = false;
            ensureSignedIn(false, new ProcessImageRunnable(this), false);
            loadThumbnailsFromIntent(false);
        }
    }

    /**
     * Decides between starting sign-in and offering it. With signedIn false and the online flag
     * on, it goes straight to signInIfNeeded. Otherwise, with backup off and a network present, it
     * may show the "better with sign-in" prompt, whose accept button opens the connection dialog
     * and whose cancel runs runnable. With the flag on and an account already selected, nothing
     * runs, including runnable.
     */
    public final void ensureSignedIn(final boolean signedIn, final Runnable runnable, final boolean fromExternal) {
        if (!signedIn && Preferences.isOnlinePref(getApplicationContext())) {
            if (Preferences.isOnlinePref(getApplicationContext())) {
                signInIfNeeded(runnable);
            } else {
                runnable.run();
            }
            return;
        }
        // An online flag with no selected account is treated as inconsistent, so the flag is
        // turned off before the prompt check.
        if (credential == null || credential.getSelectedAccountName() == null) {
            Preferences.setOnlinePref(getApplicationContext(), false);
        }
        if (!Preferences.isOnlinePref(getApplicationContext()) && AppUtils.isNetworkConnected(getApplicationContext())) {
            try {
                final long installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                final long delay = System.currentTimeMillis() - installed;
                final int minDelay = RemoteConfigManager.signInPromptDelaySeconds.get();
                // Because of operator precedence, an already shown prompt always suppresses a new
                // one, while the install-age delay applies only when fromExternal is false. A
                // negative remote delay disables the prompt. With a delay of 86400 seconds, the
                // app must have been installed more than 86,400,000 ms ago.
                if (betterSignInDialog != null || !fromExternal && (minDelay < 0 || delay <= minDelay * 1000)) {
                    return;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // Without package info, the install age is unknown, so no prompt is shown.
                return;
            }
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View view = LayoutInflater.from(this).inflate(R.layout.better_with_signin, null);
                builder.setView(view);
                betterSignInDialog = builder.create();
                view.findViewById(R.id.accept_backup).setOnClickListener((clickedView) -> {
                    Analytics.logAnalyticsClick(getApplicationContext(), "acpt_backup_btn");
                    if (betterSignInDialog != null) {
                        AppUtils.dismissDialog(betterSignInDialog);
                        betterSignInDialog = null;
                    }
                    showCloudConnectionDialog(runnable);
                });
                AppUtils.showDialogSafe(betterSignInDialog, null);
                Analytics.logAnalyticsClick(getApplicationContext(), "dlg_bt_sin");
                // Attached after showing, which is fine because cancel can only follow user input
                // handled on this same UI thread. Cancelling turns backup off and still runs
                // runnable, so the caller's follow-up is not lost.
                betterSignInDialog.setOnCancelListener((dialog) -> {
                    Analytics.logAnalyticsClick(getApplicationContext(), "dsm_backup");
                    Preferences.setOnlinePref(getApplicationContext(), false);
                    if (runnable != null) {
                        runnable.run();
                    }
                    betterSignInDialog = null;
                });
            } catch (final Exception e) {
                CrashLogger.logException(e, TAG, "showing better_with_signin", null);
            }
        }
    }

    /**
     * Gates the promo ad strip, not the assistant. It is true only when remote config enables ads,
     * the device is in portrait, a promo exists and both device checks pass. The && chain stops at
     * the first false, so the later checks are skipped.
     */
    public final boolean isAssistantConfigured() {
        return RemoteConfigManager.adsEnabled.get()
                && AppUtils.isPortraitMode(this)
                && PromoManager.hasPromo(this)
                && DeviceCheck.isAdAllowed(this)
                && DeviceCheck.isPrefetchAllowed(this);
    }

    /**
     * Null or empty lists are ignored. The URIs are handed to the list fragment at index 1, which
     * saves them with a progress controller sized to the screen; if the pager has no such
     * fragment, they are not saved.
     */
    public final void addPickedImages(final List<Uri> imageUris) {
        if (imageUris != null && imageUris.size() > 0) {
            final ImportProgressController saveManager = new ImportProgressController(getApplicationContext(), screenSize);
            imageUris.size();
            final RecentsTabHost activeFragment = getFirstFragment();
            if (activeFragment != null) {
                activeFragment.saveManager = saveManager;
                activeFragment.pendingUris.addAll(imageUris);
                activeFragment.savePendingUris();
            }
        }
    }

    /**
     * Second half of resume, run after the storage permission chain (or straight away when no
     * permission is needed). It drops a cloud dialog that is stale because backup was switched
     * off, resyncs cloud state, updates the security provider, handles the pending intent and
     * starts a screenshot import.
     */
    public final void continueResume() {
        if (cloudDialog != null && !Preferences.isOnlinePref(getApplicationContext())) {
            AppUtils.dismissDialog(cloudDialog);
            cloudDialog = null;
            driveAuthRequested = false;
        }
        exitFullscreen();
        ShareController.cleanupTempFiles(this);
        refreshCloudState();
        try {
            // ProviderInstaller needs Play services, so it is skipped when they are unavailable;
            // any exception it throws is logged and resume carries on.
            if (checkPlayServices(false)) {
                ProviderInstaller.installIfNeeded(getApplicationContext());
            }
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "updateAndroidSecurityProvider", null);
        }
        handleIncomingIntent(getIntent());
        final ScreenshotImporter importer = ScreenshotImporter.primary;
        final Context context = getApplicationContext();
        final Point point = screenSize;
        importer.busy.get();
        // compareAndSet makes sure only one import task runs at a time across resumes. ImportTask
        // is expected to reset busy when it finishes.
        if (importer.busy.compareAndSet(false, true)) {
            TaskRunner.executeOnHighPriority(new ScreenshotImporter.ImportTask(context.getApplicationContext(), importer, true, null,
                    point, true));
        }
        // Start of the visit timed by onPause, which logs visits of 15 seconds or more.
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Per-resume setup, guarded by setupOnResumeDone. It redirects assist launches on Lollipop,
     * runs the write-then-read storage permission chain, registers cloud callbacks, refreshes the
     * detail page, reattaches the page listener, may offer assistant reconfiguration, and starts
     * the ad consent check.
     */
    public final void setupPagerAndAssistant() {
        if (setupOnResumeDone) {
            return;
        }
        setupOnResumeDone = true;
        URLToDalnoniaService.cancelNotification(getApplicationContext());
        // Only API 21 and 22 send ACTION_ASSIST here to the capture activity; execution continues
        // after finish() because finishing only takes effect later.
        final boolean needs = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
        if (needs && Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
            try {
                final Intent i = new Intent(this, ScreenCaptureImageActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(i);
                finish();
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "ProcessImage", null);
            }
        }
        if (!permissionResultReceived) {
            Preferences.isOrganizeScreenshots(getApplicationContext());
            Preferences.isOwnsAt(getApplicationContext());
            // When neither preference needs storage access, the permission requests are skipped.
            if (!Preferences.isOrganizeScreenshots(getApplicationContext()) && !Preferences.isOwnsAt(getApplicationContext())) {
                continueResume();
            } else {
                // Chain: write granted leads to a read request, and read granted leads to
                // continueResume. Read denied closes the activity; write denied turns off the
                // defaults that need storage and continues anyway.
                requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE",
                        () -> requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE",
                                this::continueResume, this::onReadPermissionDenied),
                        this::onWritePermissionDenied);
            }
        }
        // Cleared after use so that the next resume runs the permission check again.
        permissionResultReceived = false;

        // Registers the activity's callbacks with CloudBackup for the visible period; onPause
        // unregisters them by passing nulls.
        CloudBackup.setHost(new SyncListener(this), new UpdateRequiredTask(this), new DismissDialogTask(this),
                new CloudCallbacks(this));

        final RecentsTabHost currentFragment = getFirstFragment();
        if (currentFragment != null) {
            if (pager != null && pager.getAdapter() != null) {
                // Destroying page 2 and notifying the adapter makes the first detail page be
                // rebuilt with current data when the user comes back.
                if (pager.getAdapter().getCount() > 2) {
                    final PagerAdapter adapter = pager.getAdapter();
                    adapter.destroyItem(pager, 2, pager.getAdapter().instantiateItem(pager, 2));
                }
                pager.getAdapter().notifyDataSetChanged();
            }
            final SelectionController presenter = currentFragment.presenter;
            if (presenter != null) {
                final View view = currentFragment.getView();
                if (view != null) {
                    presenter.updateSelectionUi(view.getRootView());
                }
            }
            currentFragment.closeSelection();
        }

        setGeneralProgressShown(false);
        // Cleared first because this runs on each resume, and without it listeners would pile up
        // and report each page change several times.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new PageChangeListener(this));
        final boolean launchedFromLauncher = getIntent() != null && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN);
        // The reconfigure-as-assistant tip appears only on API 23+, when opened from the launcher
        // in portrait, without the floating button, while configured as assistant, with no tip
        // already open and flag 8 unset. clearAssistantDialog sets flag 8 when "don't ask again"
        // is ticked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Preferences.isFloatingButton(this) && launchedFromLauncher
                && AppUtils.isPortraitMode(this) && Preferences.isConfAsAssistant(this)
                && assistantDialog == null && !Preferences.hasBitFlag(this, 8L)) {
            Analytics.logDebug(Analytics.appContext, "dlgReRunAssistConfig");
            if (RemoteConfigManager.disableServiceOnReconfig.get()) {
                AppUtils.disableService(this);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tip_reconfig_as_assistant, null);
            builder.setView(view);
            final CheckBox dontAskAgain = (CheckBox) view.findViewById(R.id.dont_ask_again);
            if (AppUtils.isDisplayAtNativeOrientation(this)) {
                ((ImageView) view.findViewById(R.id.image_using_home_button)).setImageResource(R.drawable.touching_hb_physical);
            }
            builder.setPositiveButton(android.R.string.yes, this::onReRunAssistYes);
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> onReRunAssistNo(dontAskAgain, dialog, which));
            builder.setOnDismissListener((dialog) -> clearAssistantDialog(dontAskAgain));
            assistantDialog = builder.create();
            AppUtils.showDialogSafe(assistantDialog, null);
        }
        refreshAds();
        if (DeviceCheck.isAdAllowed(this)) {
            // The first callback shows a progress layer while consent is pending, unless the
            // stored GDPR status is 1. The second hides it and reloads ads now that consent is
            // settled.
            adsHolder.checkConsent(this, false, () -> {
                if (Preferences.getGdprStatus(this) != 1) {
                    AppUtils.setVisibilitySafe(findViewById(R.id.progress_bar_layer), View.VISIBLE);
                }
            }, () -> {
                AppUtils.setVisibilitySafe(findViewById(R.id.progress_bar_layer), View.GONE);
                refreshAds();
            }, this);
        }
    }

    /**
     * Status 0 is ConnectionResult.SUCCESS. When needed is true and the problem is
     * user-recoverable, it shows the system fix dialog, whose result returns as request 1008. Any
     * exception is treated as "not available".
     */
    public final boolean checkPlayServices(final boolean needed) {
        try {
            final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (needed && status != 0 && GooglePlayServicesUtil.isUserRecoverableError(status)) {
                AppUtils.showDialogSafe(GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1008), null);
            }
            if (status == 0) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * Launches FirebaseUI Google sign-in (request 1004) when there is no Firebase user and the
     * user has not cancelled sign-in before. If sign-in is not needed, runnable runs at once. If
     * Play services are missing, backup is turned off and runnable still runs.
     */
    public final void signInIfNeeded(final Runnable runnable) {
        final String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null && !signInSkipped) {
            if (!checkPlayServices(true)) {
                dismissCloudDialog();
                Preferences.setOnlinePref(getApplicationContext(), false);
                setCloudProgress(false);
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            try {
                final List providers = Collections.singletonList(new AuthUI.IdpConfig.GoogleBuilder().build());
                final Fragment fragment = getCurrentFragment();
                // Sign-in starts only while the current pager fragment is attached and has a view;
                // otherwise nothing is launched and runnable is not run.
                if (fragment != null && fragment.getActivity() != null && fragment.getView() != null) {
                    final AuthUI authUI = AuthUI.getInstance(FirebaseApp.getInstance());
                    final AuthUI.SignInIntentBuilder builder = authUI.createSignInIntentBuilder();
                    builder.setAvailableProviders(providers);
                    // Both Smart Lock credential saving and hint retrieval are disabled, so only
                    // the Google provider chooser appears.
                    builder.setIsSmartLockEnabled(false, false);
                    startActivityForResult(builder.build(), 1004);
                } else {
                    if (fragment != null) {
                        fragment.getActivity();
                    }
                    if (fragment != null) {
                        fragment.getView();
                    }
                    if (fragment != null) {
                        fragment.getActivity();
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "signIn", null);
            }
            return;
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final StringBuilder sb = new StringBuilder();
        sb.append("onActivityResult requestCode = ");
        sb.append(requestCode);
        sb.append(" resultCode = ");
        sb.append(resultCode);
        sb.append(" data = ");
        sb.append(data);
        sb.toString();

        // Set before dispatch so that the resume after this result does not handle the old launch
        // intent a second time.
        skipNextIntent = true;
        switch (requestCode) {
            // Reminder editor result: the reminder arrives as serialized proto bytes, and the
            // current screen is saved first so that ReminderSaveCallback can bind the alarm to the
            // new row id.
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        final ScreenInfoProto$Reminder reminder =
                                ScreenInfoProto$Reminder.parseFrom(data.getByteArrayExtra("reminder_info"));
                        final StringBuilder sbb = new StringBuilder();
                        sbb.append("====== notificationId = ");
                        sbb.append(reminder.getNotificationId());
                        sbb.append(" reminder = ");
                        sbb.append(reminder);
                        sbb.toString();
                        final RecentsTabHost fragment = getCurrentFragment();
                        if (fragment != null) {
                            fragment.saveScreen(new ReminderSaveCallback(this, reminder), false, null);
                        }
                    } catch (final InvalidProtocolBufferException e) {
                        CrashLogger.logException(e, TAG, "ProcImg caught", null);
                        AppUtils.showToast(getApplicationContext(), R.string.toast_sorry_error_while_creating_alarm, 1);
                    }
                }
                break;
            case 1004:
                // A cancelled or failed sign-in turns backup off and sets signInSkipped, so
                // signInIfNeeded will not relaunch the sign-in screen until resumeSignIn clears
                // it.
                if (resultCode != Activity.RESULT_OK) {
                    Analytics.logAnalyticsClick(getApplicationContext(), "ud_signedin");
                    Preferences.setOnlinePref(getApplicationContext(), false);
                    setCloudProgress(false);
                    signInSkipped = true;
                    break;
                }
                Analytics.logAnalyticsClick(getApplicationContext(), "u_signedin");
                // Reset so that checkCloudSignIn attaches the Drive client for the newly signed-in
                // account.
                driveAuthRequested = false;
                attachGoogleAccount();
                checkCloudSignIn();
                break;
            case 1007:
                // CloudBackup learns the authorization outcome first; the guard is then reset so
                // that a retry is possible either way.
                CloudBackup.setAuthState(resultCode == Activity.RESULT_OK);
                driveAuthRequested = false;
                if (resultCode != Activity.RESULT_OK) {
                    Analytics.logAnalyticsClick(getApplicationContext(), "ud_drive");
                    Preferences.setOnlinePref(getApplicationContext(), false);
                    setCloudProgress(false);
                    break;
                }
                Analytics.logAnalyticsClick(getApplicationContext(), "ua_drive");
                checkCloudSignIn();
                break;
            // Result of the Play services fix dialog opened by checkPlayServices or
            // checkCloudSignIn; on success, the sign-in sequence runs again.
            case 1008:
                if (resultCode != Activity.RESULT_OK) {
                    Analytics.logAnalyticsClick(getApplicationContext(), "req_play");
                    Preferences.setOnlinePref(getApplicationContext(), false);
                    break;
                }
                Analytics.logAnalyticsClick(getApplicationContext(), "play_ok");
                checkCloudSignIn();
                break;
            case 1010:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final ClipData clipData = data.getClipData();
                    final ArrayList<Uri> imageUris = new ArrayList<>();
                    // Multiple picks arrive in ClipData; a single pick may only set getData(), so
                    // both shapes are gathered into one list.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            final Uri u = clipData.getItemAt(i).getUri();
                            imageUris.add(u);
                        }
                    } else if (data.getData() != null) {
                        try {
                            final Uri u = data.getData();
                            imageUris.add(u);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    addPickedImages(imageUris);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back goes through a cascade in which the first matching layer consumes the press and
     * processed stays true. Only two branches set processed to false: a renderer still processing,
     * and a detail page with nothing left to clear; a list at its top also does. Detail pages then
     * jump to page 1, while the list page exits.
     */
    @Override
    public void onBackPressed() {
        if (pager == null) {
            return;
        }
        if (fullscreen) {
            exitFullscreen();
            return;
        }
        final RecentsTabHost fragment = getCurrentFragment();
        if (fragment != null) {
            boolean processed = true;
            if (fragment.editMode) {
                boolean cleared = false;
                final PageSettings menu = fragment.editMenu;
                if (menu != null) {
                    final EditsRelay storage = menu.storage;
                    if (storage != null) {
                        final TimerTask timerTask = storage.timerTask;
                        // TimerTask.cancel returns true only if a scheduled run was prevented, so
                        // the pending edit save is run now instead of being lost.
                        if (timerTask != null && timerTask.cancel()) {
                            storage.timerTask.run();
                        }
                    }
                    // Leaving selection mode uses up this press; edit mode itself ends on a later
                    // press.
                    if (menu.selectionMode) {
                        menu.setSelectionMode(false, null);
                        cleared = true;
                    }
                }
                if (!cleared) {
                    fragment.setEditMode(false);
                }
            } else {
                final View rootView = fragment.getView();
                if (rootView != null
                        && AppUtils.getVisibilityOrGone(rootView.findViewById(R.id.bottom_menu_crop_edit)) == View.VISIBLE) {
                    fragment.setCropEditMode(false);
                } else if (fragment.isSaving) {
                    fragment.isSaving = false;
                    // The running save notices this flag and stops; the press is consumed.
                    fragment.cancelFlag.set(true);
                } else {
                    final EditText searchTextfield = fragment.searchBoxRef.get();
                    if (searchTextfield != null && searchTextfield.getVisibility() == View.VISIBLE) {
                        searchTextfield.setText("");
                        AppUtils.setVisibilitySafe(searchTextfield, View.GONE);
                        fragment.setSearchButtonsVisible(true);
                    } else if (fragment.renderer != null && fragment.renderer.processing) {
                        processed = false;
                    } else if (!fragment.taskRunning[0] && !fragment.cancelShare()) {
                        if (fragment.isInSelectionMode()) {
                            fragment.closeSelection();
                        } else {
                            boolean done = false;
                            if (!fragment.isListMode()) {
                                if (fragment.pendingSelectionRunnable != null) {
                                    fragment.pendingSelectionRunnable.run();
                                    fragment.pendingSelectionRunnable = null;
                                    done = true;
                                } else if (fragment.renderer != null) {
                                    if (!fragment.renderer.getSelectedText().isEmpty()) {
                                        final DalnoniaRenderer renderer = fragment.renderer;
                                        renderer.clearTextSelection();
                                        renderer.invalidateSelection();
                                        done = true;
                                    } else if (fragment.renderer.isEditable() && fragment.getActivity() != null) {
                                        final ProcessImageActivity activity = (ProcessImageActivity) fragment.getActivity();
                                        final DalnoniaRenderer renderer = fragment.renderer;
                                        boolean modified;
                                        try {
                                            renderer.renderLock.lock();
                                            // Read under renderLock because the renderer's state
                                            // may change on its rendering thread. The screenshot
                                            // counts as modified when it has edits, is zoomed past
                                            // 1.2x, or has strokes not yet applied.
                                            modified = renderer.hasEdits() || renderer.scale > 1.2F
                                                    || renderer.pendingStrokes.size() > 0;
                                        } finally {
                                            renderer.renderLock.unlock();
                                        }
                                        // setDeleteButtonVisible(!modified) shows save instead of
                                        // delete once the view differs from the stored screenshot.
                                        activity.setDeleteButtonVisible(!modified);
                                        done = true;
                                    }
                                }
                            }
                            if (!done) {
                                final SelectionController presenter = fragment.presenter;
                                if (fragment.labelNames.size() > 0) {
                                    try {
                                        // Blocks until the labels future completes. An interrupt
                                        // is ignored, and a failure is logged, but the label names
                                        // are cleared in both cases.
                                        fragment.labelsFuture.get().selectedLabels.clear();
                                    } catch (InterruptedException e) {
                                    } catch (ExecutionException e) {
                                        CrashLogger.logException(e, RecentsTabHost.TAG, "labelsAdapter 2", null);
                                    }
                                    fragment.labelNames.clear();
                                    if (fragment.presenter != null) {
                                        fragment.presenter.reset();
                                    }
                                    fragment.refreshFilterChips(false, false);
                                } else if (presenter != null && presenter.getSelectionCount() > 0) {
                                    fragment.presenter.reset();
                                } else if (presenter != null && presenter.searchField.get() != null
                                        && presenter.searchField.get().length() > 0) {
                                    fragment.presenter.clearSearch();
                                } else if (!fragment.isListMode()) {
                                    processed = false;
                                } else {
                                    // Scroll the list back to the top unless it already shows the first item
                                    boolean atTop;
                                    final View listRoot = fragment.getView();
                                    if (fragment.layoutManager != null && listRoot != null) {
                                        final RecyclerView listView = (RecyclerView) listRoot.findViewById(R.id.recycler_view);
                                        final CardAdapter adapter = (CardAdapter) listView.getAdapter();
                                        if (adapter != null && adapter.getItemCount() != 0) {
                                            final StaggeredGridLayoutManager layoutManager = fragment.layoutManager;
                                            // findFirstVisibleItemPositions fills one slot per
                                            // span. Only the first span's position is used,
                                            // through its card's row id: an index of 0 or -1 (not
                                            // in the adapter) counts as already at the top.
                                            final int spans = layoutManager.getSpanCount();
                                            final int[] firstPositions = new int[spans];
                                            layoutManager.findFirstVisibleItemPositions(firstPositions);
                                            RecyclerView.ViewHolder holder;
                                            if (spans > 0
                                                    && (holder = listView.findViewHolderForLayoutPosition(firstPositions[0])) != null) {
                                                final CardThumbnailLayout layout =
                                                        (CardThumbnailLayout) holder.itemView.findViewById(R.id.card_thumbnail);
                                                atTop = adapter.indexOfId(layout.getRowSelId()) <= 0;
                                            } else {
                                                atTop = true;
                                            }
                                        } else {
                                            // An empty list counts as at the top, so back falls
                                            // through to exit.
                                            atTop = true;
                                        }
                                    } else {
                                        // Without a layout manager or view the list counts as
                                        // scrolled, so the press is consumed and the scroll below
                                        // is attempted if a view exists.
                                        atTop = false;
                                    }
                                    if (atTop) {
                                        processed = false;
                                    } else {
                                        final View view = fragment.getView();
                                        if (view != null) {
                                            ((RecyclerView) view.findViewById(R.id.recycler_view)).scrollToPosition(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (processed) {
                return;
            }
            // Detail pages go back to the list: the first thumbnail is reselected, the list
            // fragment refreshes its thumbnails, and the pager moves to page 1.
            if (!fragment.isListMode()) {
                final HorizontalScrollView thumbnailsScroll = fragment.thumbnailsScroll;
                if (thumbnailsScroll != null) {
                    final ViewGroup container = (ViewGroup) thumbnailsScroll.findViewById(R.id.thumbnails_horizontal);
                    if (container.getChildCount() != 0) {
                        final CroppedScreenshotCardView firstThumbnail = (CroppedScreenshotCardView)
                                ((ViewGroup) container.getChildAt(0)).findViewById(R.id.card_view)
                                        .findViewById(R.id.card_thumbnail_in_card);
                        fragment.rectChanged = false;
                        fragment.selectNewThumbnail(firstThumbnail);
                    }
                }
                final RecentsTabHost rootFragment = getFirstFragment();
                if (rootFragment != null) {
                    rootFragment.updateThumbnails(false);
                }
                if (pager != null) {
                    pager.setCurrentItem(1, false);
                }
                return;
            }
        }
        if (exitRequested.get()) {
            findViewById(R.id.main_content_view).setVisibility(View.GONE);
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_HOME);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            exitRequested.set(false);
        }
        // Reached from the list page, or when the pager has fewer than two pages; finishing this
        // way allows the shared-element exit transition.
        finishAfterTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null discards the saved state, so FragmentActivity does not restore old pager
        // fragments and the adapter creates fresh ones.
        super.onCreate(null);
        mainHandler = new Handler(Looper.getMainLooper());
        AppUtils.setFullscreenImmersive(this);
        AppUtils.setOrientationSafe(this, ActivityInfo.SCREEN_ORIENTATION_USER);
        created = false;
        final boolean mainIntent = getIntent() != null && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN);
        // Builds the UI if the app was not launched from the launcher and terms are accepted, or
        // if onboarding is not needed. Otherwise only startedFromOnboarding is set, and onResume
        // hands off to onboarding.
        if ((!mainIntent && Preferences.isAgreedTermsAndPrivacy(this)) || !OnBoardingActivity.shouldShow(this)) {
            // The first normal start after the tutorial logs completion once and clears the flag;
            // nothing is logged when analytics is opted out.
            if (Preferences.isInTutorial(getApplicationContext())) {
                Preferences.setInTutorial(getApplicationContext(), false);
                Context context = getApplicationContext();
                if (!Analytics.isOptedOut(context)) {
                    FirebaseAnalytics.getInstance(context.getApplicationContext().getApplicationContext())
                            .logEvent("tutorial_complete", null);
                    Analytics.log(context, "tutorial complete", null);
                }
            }
            // Window features must be requested before setContentView, which follows.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            SystemClock.elapsedRealtime();
            setTheme(R.style.AppTheme_AppNoTitleTheme);
            setContentView(R.layout.main_collection);
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Without a WindowManager, the screen size cannot be measured, so the activity closes.
            if (windowManager == null) {
                finish();
                return;
            }
            // screenSize is filled before the adapter and importer are created, since both
            // decoding and import use it.
            AppUtils.getRealMetrics(windowManager, screenSize);
            final ThumbnailPagerAdapter pagerAdapter = new ThumbnailPagerAdapter(getApplicationContext(),
                    getSupportFragmentManager(), new FragmentListener(this), null, new FullscreenToggleTask(this));
            pager = (CustomViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            SystemClock.elapsedRealtime();
            needsIntentHandling = true;
            final RecentsTabHost currentFragment = getFirstFragment();
            if (currentFragment != null) {
                currentFragment.pagerCallbacks = new MainThreadHandler(getApplicationContext());
            }
            // Progress updates may come from other threads, so the listener posts them to the UI
            // thread.
            connectionListener = connected -> runOnUiThread(() -> setCloudProgress(connected));
            RefreshRegistry.addListener(new WeakReference<>(connectionListener));
            final String[] scopes = {"https://www.googleapis.com/auth/drive.file"};
            final Context context = getApplicationContext();
            final List<String> scopeList = Arrays.asList(scopes);
            final GoogleAccountCredential accountCredential = GoogleAccountCredential.usingOAuth2(context, scopeList);
            accountCredential.setBackOff(new ExponentialBackOff());
            credential = accountCredential;
            new StringBuilder("Asking for credentials: mCredential = ").append(credential).toString();
            AchievementUnlocker.unlockAchievement(getApplicationContext(), "slist");
            // Set before setupPagerAndAssistant, because onResume also checks it; that later call
            // is then skipped by setupOnResumeDone.
            created = true;
            setupPagerAndAssistant();
            CloudBackup.registerCallback(this, null);
            // Billing is only set up when the ads-remover status is not 2, and only when a network
            // is present. Once the connection is verified, the ads-remover offer is shown.
            if (Preferences.getAdsRemStatus(this) != 2) {
                final BillingHelper billingHelper = new BillingHelper(this, null);
                cloudSync = billingHelper;
                final Runnable onConnected = () -> AppUtils.showAdsRemoverOffer(this);
                if (AppUtils.isNetworkConnected(billingHelper.appContext)) {
                    final BillingClient billingClient = billingHelper.billingClient;
                    billingClient.startConnection(new BillingHelper.PurchaseVerifier(billingClient, billingHelper, onConnected));
                }
            }
            // Fetches the tutorial video into the download cache on a plain thread so that the
            // first play does not wait for the network.
            new Thread(() -> FileDownloader.getCachedFile(this,
                    ThumbnailLoader.expandPlaceholders(this, getResources().getString(R.string.longscreenshot_tutorial_video))))
                    .start();
            return;
        }
        startedFromOnboarding = true;
    }

    /**
     * Removes references from views, the pager adapter and the selected fragment so that they do
     * not keep this destroyed activity in memory. It also unregisters the fragment's content
     * observer, which would otherwise keep receiving changes.
     */
    @Override
    public void onDestroy() {
        AppUtils.clearTextLineCache();
        final View mainContentView = findViewById(R.id.main_content_view);
        if (mainContentView != null) {
            AppUtils.recursivelyRemoveContextReferences(mainContentView);
        }
        if (pager != null) {
            final ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                final RecentsTabHost currentFragment = adapter.selected;
                if (currentFragment != null) {
                    final SelectionController presenter = currentFragment.presenter;
                    if (presenter != null) {
                        final CustomViewPager pagerRef = presenter.pagerRef.get();
                        if (pagerRef != null) {
                            pagerRef.setUserAttemptedToPageWhileDisabledListener(null);
                        }
                        currentFragment.presenter = null;
                    }
                    if (currentFragment.fragmentObserver != null && currentFragment.getActivity() != null) {
                        currentFragment.getActivity().getContentResolver().unregisterContentObserver(currentFragment.fragmentObserver);
                        currentFragment.fragmentObserver = null;
                    }
                }
                adapter.selected = null;
                adapter.itemHandler = null;
                adapter.onChanged = null;
            }
        }
        created = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared first so that the next onResume runs setupPagerAndAssistant again.
        setupOnResumeDone = false;
        super.onPause();
        if (cloudSync != null) {
            cloudSync.endConnection();
        }
        // Open dialogs are dismissed here so their windows are not leaked when the activity stops.
        final Dialog dialog = adsHolder.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        final RecentsTabHost tabHost = getCurrentFragment();
        if (tabHost != null) {
            tabHost.dismissDialogs();
        }
        ScreenshotCaptureService.setEdgeVisibility(this, true);
        // Undoes the registrations made in setupPagerAndAssistant and onResume, so background
        // cloud events and list actions cannot reach a paused activity.
        CloudBackup.setHost(null, null, null, null);
        RecentsTabHost.signInAction.set(null);
        RecentsTabHost.cloudStatusAction.set(null);
        final RecentsTabHost firstFragment = getFirstFragment();
        if (firstFragment != null) {
            final Context context = getApplicationContext();
            final CardAdapter cardAdapter = firstFragment.cardAdapter;
            // The card adapter's observer is unregistered and set to null; the list does not react
            // to provider changes while paused.
            if (cardAdapter != null && cardAdapter.observer != null) {
                context.getContentResolver().unregisterContentObserver(cardAdapter.observer);
                cardAdapter.observer = null;
            }
        }
        long memory = Runtime.getRuntime().totalMemory() / 1048576L;
        dismissCloudDialog();
        if (betterSignInDialog != null) {
            AppUtils.dismissDialog(betterSignInDialog);
            betterSignInDialog = null;
        }
        if (settingsDialog != null) {
            AppUtils.dismissDialog(settingsDialog);
            settingsDialog = null;
        }
        final ViewPager adViewPager = (ViewPager) findViewById(R.id.ad_wrapper_view_pager);
        if (adViewPager != null) {
            final PromoView adapter = (PromoView) adViewPager.getAdapter();
            if (adapter != null) {
                adapter.recycleAll();
            }
        }
        // startTime comes from continueResume. A visit of at least 15,000 ms is logged unless
        // analytics is opted out; a 12-second visit is not logged.
        final long passedRealTime = SystemClock.elapsedRealtime() - startTime;
        final Context context = getApplicationContext();
        if (!Analytics.isOptedOut(context) && passedRealTime >= 15000L) {
            Analytics.log(context, "pconv t = " + passedRealTime, null);
        }
    }

    @Override
    public void onProvideAssistContent(AssistContent assistContent) {
        // Exceptions from the framework's assist content collection are logged rather than allowed
        // to crash the activity.
        try {
            super.onProvideAssistContent(assistContent);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "onProvideAssistContent", null);
        }
    }

    @Override
    public void onProvideAssistData(Bundle data) {
        try {
            super.onProvideAssistData(data);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "onProvideAssistData", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The onboarding redirect is posted so that it runs after onResume returns. Transitions
        // are disabled and overridePendingTransition(0, 0) removes the animation, so this activity
        // never visibly appears.
        if (startedFromOnboarding) {
            startedFromOnboarding = false;
            mainHandler.post(() -> {
                OnBoardingActivity.start(this);
                getWindow().setExitTransition(null);
                getWindow().setAllowEnterTransitionOverlap(false);
                getWindow().setAllowReturnTransitionOverlap(false);
                finish();
                overridePendingTransition(0, 0);
            });
            return;
        }
        final Runnable signedIn = this::resumeSignIn;
        final Runnable signedOut = this::showCloudStatusDialog;
        // Static slots through which the list fragment reaches this activity's sign-in and status
        // actions; onPause sets them back to null.
        RecentsTabHost.signInAction.set(signedIn);
        RecentsTabHost.cloudStatusAction.set(signedOut);
        findViewById(R.id.main_content_view).setVisibility(View.VISIBLE);
        // needsServiceRestart is not set anywhere in this class. When it is set, the capture
        // notification check runs, and the stored running flag is cleared if the service is not
        // actually running.
        if (needsServiceRestart) {
            needsServiceRestart = false;
            ScreenshotCaptureService.checkAndMaybeLaunchCaptureNotification(this);
            if (!AppUtils.isServiceRunning(this)) {
                Preferences.setScServRunning(this, false);
            }
        }
        ScreenshotCaptureService.launchEdgeOnce(this);
        // Skipped when onCreate deferred to onboarding, because the pager was never built.
        if (created) {
            setupPagerAndAssistant();
        }
    }

    /**
     * Page 0 and page 1 are list pages, where fullscreen ends, ads hide, and the title and buttons
     * are hidden. Detail pages show ads if enabled, refresh the edit/save/delete buttons for the
     * selected crop, and install a touch interceptor that hides ads.
     */
    public final void onPageChanged(final int position) {
        if (position != 1 && position != 0) {
            if (isAssistantConfigured()) {
                // A loaded ad strip is simply shown again; otherwise refreshAds tries to load it.
                if (adsLoaded) {
                    showAdsContainer();
                } else {
                    refreshAds();
                }
            }
        } else {
            exitFullscreen();
            hideAdsContainer();
        }
        final PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            // Every pager page is a RecentsTabHost, including the two list pages, so this cast and
            // the renderer check also run for positions 0 and 1.
            final RecentsTabHost fragment = (RecentsTabHost) adapter.instantiateItem(pager, position);
            final DalnoniaMenuButtonsView menuButtons = (DalnoniaMenuButtonsView) findViewById(R.id.screenshot_view_buttons);
            if (menuButtons != null) {
                // Hide the edit button when video path is set on renderer.
                final DalnoniaRenderer renderer = fragment.renderer;
                final boolean videoPathIsSet = renderer != null && renderer.getVideoPath() != null;
                menuButtons.setButtonVisibility(R.id.edit_button, videoPathIsSet ? View.GONE : View.VISIBLE);
            }
        }
        if (position != 0 && position != 1) {
            if (!fullscreen) {
                AppUtils.setVisibilitySafe(findViewById(R.id.title), View.VISIBLE);
                AppUtils.setWindowChildVisibility(getWindow(), R.id.screenshot_view_buttons, View.VISIBLE);
            }
        } else {
            AppUtils.setVisibilitySafe(findViewById(R.id.title), View.GONE);
            AppUtils.setWindowChildVisibility(getWindow(), R.id.screenshot_view_buttons, View.GONE);
        }
        long memory = Runtime.getRuntime().totalMemory() / 1024L;
        // Only detail indices within the adapter's count get save/delete syncing and the touch
        // interceptor.
        if (adapter != null && position > 1 && adapter.getCount() > position) {
            final RecentsTabHost fragment = (RecentsTabHost) adapter.instantiateItem(pager, position);
            final DalnoniaHorizontalScrollView thumbnailsScroll = fragment.thumbnailsScroll;
            ThumbnailRequest.CropRect currentRegion;
            CroppedScreenshotCardView croppedThumbnail;
            if (thumbnailsScroll != null && (croppedThumbnail = thumbnailsScroll.getCurrentSelection()) != null) {
                currentRegion = croppedThumbnail.getProperties();
            } else {
                currentRegion = null;
            }
            if (currentRegion != null) {
                setDeleteButtonVisible(fragment.isSaved(currentRegion));
            }
            // A touch more than 50 dp from the top, while the ad guideline is offset, hides the
            // ads and is consumed. At density 3.0, any y above 150 px qualifies. A zero guideBegin
            // means the ads are already hidden, so touches pass through.
            fragment.touchInterceptor = (x, y) -> {
                final View adsLayer = (Guideline) findViewById(R.id.guideline_ads);
                if (adsLayer != null) {
                    final int guideBegin = ((ConstraintLayout.LayoutParams) adsLayer.getLayoutParams()).guideBegin;
                    final float density = getResources().getDisplayMetrics().density;
                    if (guideBegin != 0 && y > density * 50.0F) {
                        hideAdsContainer();
                        Analytics.logAdsNoContext("GoneAdsSU");
                        return true;
                    }
                }
                return false;
            };
        }
    }

    /**
     * Reached through UpdateRequiredTask, which CloudBackup calls. The update button opens this
     * app's store listing by package name.
     */
    public final void showUpdateAppDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_you_need_to_update_app);
        builder.setMessage(R.string.dialog_message_you_need_to_update_app);
        builder.setPositiveButton(R.string.dialog_update_app_update_button, (dialog, which) -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            AppUtils.dismissDialog(dialog);
        });
        builder.setNegativeButton(R.string.dialog_update_later_button, (dialog, which) -> AppUtils.dismissDialog(dialog));
        AppUtils.showDialogSafe(builder.create(), null);
    }

    /**
     * Updates the credential only when Firebase has a user with a non-empty email; otherwise the
     * previous selection is kept.
     */
    public final void attachGoogleAccount() {
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null && currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()) {
            // The credential's account is built from the email with the app's package name as
            // account type.
            credential.setSelectedAccount(new Account(firebaseAuth.getCurrentUser().getEmail(), "com.dalnonia.dalnonia"));
        }
    }

    /**
     * Builds the backup status dialog: the account name, a tester badge, uploaded and pending
     * counts, the network mode and a revoke button. Any failure while building it is logged and no
     * dialog appears.
     */
    public final void showCloudStatusDialog() {
        if (isDestroyed()) {
            return;
        }
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.cloud_connection_status, null);
            ((AppCompatTextView) dialogLayout.findViewById(R.id.text_explaining_where_backup_is_sent))
                    .setText(Html.fromHtml(getString(R.string.your_screenshots_are_being_synced_to_google_drive,
                            credential == null ? "" : credential.getSelectedAccountName())));
            final String alphaTesters = getResources().getString(R.string.alpha_testers);
            boolean testingUser = false;
            String accountName;
            // A tester is an account whose MD5 hash appears as a substring of the alpha_testers
            // resource; the badge row hides when no badge applies.
            if (credential != null && (accountName = credential.getSelectedAccountName()) != null
                    && alphaTesters.contains(AppUtils.hashStringMd5(accountName))) {
                testingUser = true;
            }
            boolean hasBadge = false;
            if (testingUser) {
                AppUtils.setChildVisibility(dialogLayout, R.id.badge_testing_user, View.VISIBLE);
                hasBadge = true;
            }
            AppUtils.setChildVisibility(dialogLayout, R.id.badges, hasBadge ? View.VISIBLE : View.GONE);
            builder.setView(dialogLayout);
            builder.setPositiveButton(R.string.text_close_dialog_button, (dialog, which) -> AppUtils.dismissDialog(dialog));
            final Dialog dialog = builder.create();
            dialogLayout.findViewById(R.id.revoke_acess).setOnClickListener((v) -> {
                Analytics.logAnalyticsClick(getApplicationContext(), "revoke_btn");
                revokeAccess();
                // Offline, revokeAccess opens the no-internet dialog, and this status dialog stays
                // open underneath it.
                if (AppUtils.isNetworkConnected(getApplicationContext()) && dialog != null) {
                    AppUtils.dismissDialog(dialog);
                }
            });
            // As the strings use them, stats[0] is the uploaded count and stats[1] the total, so
            // {40, 55} shows 40 uploaded and 15 still to upload.
            final int[] stats = new int[2];
            DataContentProvider.countUploadedSelections(getApplicationContext(), stats);
            ((AppCompatTextView) dialogLayout.findViewById(R.id.number_of_screenshot_synced))
                    .setText(getString(R.string.x_screenshots_uploaded_to_google_drive, Integer.valueOf(stats[0])));
            ((AppCompatTextView) dialogLayout.findViewById(R.id.number_of_screenshot_to_sync))
                    .setText(getString(R.string.x_screenshots_to_upload, Integer.valueOf(stats[1] - stats[0])));
            final int typeOfNetwork = Preferences.isBackupOnWifiOnly(getApplicationContext())
                    ? R.string.text_type_of_network_wifi_only : R.string.text_type_of_network_any;
            ((AppCompatTextView) dialogLayout.findViewById(R.id.type_of_network))
                    .setText(Html.fromHtml(getString(typeOfNetwork)));
            // Tapping the network mode goes to settings, where backup-on-Wi-Fi can be changed;
            // onSettingsClick also closes this dialog.
            dialogLayout.findViewById(R.id.type_of_network).setOnClickListener((v) -> onSettingsClick(dialog, v));
            Analytics.logAnalyticsClick(getApplicationContext(), "dlg_con_status");
            AppUtils.showDialogSafe(dialog, null);
        } catch (final Exception e) {
            CrashLogger.logException(e, TAG, "Showing login dialog", null);
        }
    }

    public final void showRevokeErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_while_trying_to_revoke_access);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> AppUtils.dismissDialog(dialog));
        AppUtils.showDialogSafe(builder.create(), null);
    }

    public final void showNoInternetDialog() {
        if (isDestroyed()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.not_connected_to_internet, null));
        builder.setPositiveButton(R.string.text_close_dialog_button, (dialog, which) -> AppUtils.dismissDialog(dialog));
        AppUtils.showDialogSafe(builder.create(), null);
        Analytics.logAnalyticsClick(getApplicationContext(), "dlg_nc");
    }

    /**
     * Copies the intent and stores the row's index among the selection ids for the same query and
     * tag filter, then marks it as open_saved_thumbnail. With ids {12, 7, 30} and row 30, position
     * 2 is stored, which loadThumbnailsFromIntent turns into pager item 4. A missing row stores 0.
     */
    public static Intent buildIntentForRow(final long rowId, final Context context, final Intent intent) {
        final Intent newIntent = new Intent(intent);
        Bundle data = newIntent.getBundleExtra("ib");
        if (data == null) {
            data = new Bundle();
        }
        String query = null;
        if (data.containsKey("query")) {
            query = data.getString("query");
        }
        final long[] rowIds = DataContentProvider.getSelectionIds(context, query, parseTagsFilter(data));
        int position = 0;
        for (int i = 0; i < rowIds.length; i++) {
            if (rowIds[i] == rowId) {
                position = i;
                break;
            }
        }
        if (data.containsKey("position")) {
            data.getInt("position");
        }
        // Overwrites any previous position, so the bundle always refers to the requested row.
        data.putInt("position", position);
        // A bundle with no query key gets a null query, which loadThumbnailsFromIntent reads back
        // with "" as its default.
        data.putString("query", query);
        newIntent.putExtra("ib", data);
        newIntent.setAction("com.dalnonia.dalnonia.open_saved_thumbnail");
        return newIntent;
    }

    public static void dismissLoadingDialog(final ProcessImageActivity activity) {
        activity.dismissCloudDialog();
    }

    public static void onPageSelectedFromListener(final ProcessImageActivity activity, final int position) {
        activity.onPageChanged(position);
    }

    /**
     * Parses the comma-separated "tagsFilter" string into row ids, so "3,15" becomes {3, 15}.
     * Returns null when there is no bundle or key; a non-numeric part throws NumberFormatException
     * to the caller.
     */
    public static long[] parseTagsFilter(final Bundle bundle) {
        long[] tagsFilter = null;
        if (bundle == null) {
            return null;
        }
        if (bundle.containsKey("tagsFilter")) {
            final String[] parts = TextUtils.split(bundle.getString("tagsFilter"), ",");
            tagsFilter = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                tagsFilter[i] = Long.parseLong(parts[i]);
            }
        }
        return tagsFilter;
    }

    /**
     * The row id goes under "deersid", the key the edit branch of handleIncomingIntent reads.
     */
    public static void openEditScreenshot(final Context context, final long rowId) {
        final Intent newIntent = new Intent(context, ProcessImageActivity.class);
        newIntent.setAction("com.dalnonia.dalnonia.edit_screenshot");
        newIntent.putExtra("deersid", rowId);
        if (!(context instanceof Activity)) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(newIntent);
    }

    public static void openSavedThumbnail(final Context context, final long rowId) {
        final Intent newIntent = buildIntentForRow(rowId, context, new Intent(context, ProcessImageActivity.class));
        if (!(context instanceof Activity)) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(newIntent);
    }

    /**
     * The shared wrapper is toggled together with the given bar, so hiding either the general or
     * the sharing bar also hides the wrapper.
     */
    public final void setProgressBarVisible(final View progressLayout, final boolean visible) {
        AppUtils.setVisibilitySafe(findViewById(R.id.progress_bar_wrapper), visible ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilitySafe(progressLayout, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Without read access the saved list cannot be shown, so the activity closes.
     */
    public void onReadPermissionDenied() {
        finish();
    }

    /**
     * Without write access, defaults that need storage are switched off and resume continues in a
     * reduced mode.
     */
    public void onWritePermissionDenied() {
        SettingsView.disableDefaults(getApplicationContext());
        continueResume();
    }

    /**
     * With a list fragment, the work is deferred until that fragment is visible, and dropped if
     * the activity is destroyed. With no fragment, the runnable runs at once if it has not been
     * collected.
     */
    public void runWhenVisible(WeakReference reference) {
        final RecentsTabHost fragment = getFirstFragment();
        if (fragment != null) {
            if (!isDestroyed()) {
                fragment.refreshIfVisible(reference);
            }
        } else {
            final Runnable runnable = (Runnable) reference.get();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * The callbacks and the request time are stored before the check so that
     * onRequestPermissionsResult can find them. An already-granted permission runs the granted
     * action synchronously; otherwise the edge overlay is hidden during the system dialog (request
     * 1003) and relaunched when the result arrives.
     */
    public final void requestPermission(final Activity activity, final String permission,
                                        final Runnable permissionGrantedAction, final Runnable permissionDeniedAction) {
        this.permissionGrantedAction = permissionGrantedAction;
        this.permissionDeniedAction = permissionDeniedAction;
        this.permissionRequestTime = System.currentTimeMillis();
        // Check if the permission is granted, and if not, request it
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            permissionGrantedAction.run();
        } else {
            ScreenshotCaptureService.hideEdge(this);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1003);
        }
    }

    /**
     * Posted to the UI thread because CloudBackup callbacks and other threads call it.
     */
    public final void dismissCloudDialog() {
        runOnUiThread(() -> {
            if (cloudDialog != null) {
                AppUtils.dismissDialog(cloudDialog);
                cloudDialog = null;
            }
        });
    }

    /**
     * Returns the fragment at the pager's current index. It needs more than one page, so a null or
     * tiny adapter gives null instead of an out-of-range instantiate.
     */
    public final RecentsTabHost getCurrentFragment() {
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
            final PagerAdapter adapter = pager.getAdapter();
            return (RecentsTabHost) adapter.instantiateItem(pager, pager.getCurrentItem());
        }
        return null;
    }

    /**
     * Index 1 is the main list fragment that most list-wide actions target; it needs at least two
     * pages.
     */
    public final RecentsTabHost getFirstFragment() {
        return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1
                ? (RecentsTabHost) pager.getAdapter().instantiateItem(pager, 1) : null;
    }

    public final void hideAdsContainer() {
        final View adsView = findViewById(R.id.ad_wrapper_container);
        if (adsView == null) {
            return;
        }
        adsView.setVisibility(View.GONE);
        final Guideline guideline = (Guideline) findViewById(R.id.guideline_ads);
        if (guideline != null) {
            // A guideline begin of 0 collapses the space reserved for ads; the touch interceptor
            // in onPageChanged uses that zero to know the strip is hidden.
            guideline.setGuidelineBegin(0);
        }
    }

    public final void setCloudProgress(final boolean running) {
        runOnUiThread(() -> {
        });
    }

    /**
     * Turns backup off at once and revokes Drive access. Success also signs out of Firebase, while
     * failure only clears the UI. pendingRunnable runs right away, without waiting for the revoke.
     */
    public final void cancelCloudBackup(final Runnable pendingRunnable) {
        setGeneralProgressShown(false);
        Preferences.setOnlinePref(getApplicationContext(), false);
        CloudBackup.revokeAccess(() -> runOnUiThread(() -> {
            setCloudProgress(false);
            dismissCloudDialog();
            FirebaseAuth.getInstance().signOut();
        }), () -> runOnUiThread(() -> {
            setCloudProgress(false);
            dismissCloudDialog();
        }));
        if (pendingRunnable != null) {
            pendingRunnable.run();
        }
    }

    public final void showAdsContainer() {
        AppUtils.setVisibilitySafe(findViewById(R.id.ad_wrapper_container), View.VISIBLE);
        final Guideline guideline = (Guideline) findViewById(R.id.guideline_ads);
        if (guideline != null) {
            // Reserves the ad strip's height plus padding at the top, undoing the zero set by
            // hideAdsContainer.
            guideline.setGuidelineBegin(getResources().getDimensionPixelSize(R.dimen.ft_ad_wrapper_height_plus_padding));
        }
    }

    /**
     * Save and delete are mutually exclusive: true means the crop is already stored, so delete
     * shows and save hides.
     */
    public final void setDeleteButtonVisible(final boolean visible) {
        ((DalnoniaMenuButtonsView) findViewById(R.id.screenshot_view_buttons))
                .setButtonVisibility(R.id.save_button, visible ? View.GONE : View.VISIBLE);
        ((DalnoniaMenuButtonsView) findViewById(R.id.screenshot_view_buttons))
                .setButtonVisibility(R.id.delete_button, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The presence of the wrapper id shows that the layout was already inflated, so repeated calls
     * add it only once.
     */
    public final void showSharingProgressLayout() {
        if (findViewById(R.id.progress_bar_wrapper) != null) {
            return;
        }
        final ViewGroup parent = (ViewGroup) findViewById(R.id.main_content_view);
        // Inflate progress layout.
        LayoutInflater.from(this).inflate(R.layout.progress_bar_for_sharing_layout, parent);
    }

    /**
     * With backup on but no Firebase user yet, sign-in is still in progress, so nothing happens.
     * With backup off, the progress UI and dialog are cleared and the Drive guard is reset for the
     * next attempt.
     */
    public final void refreshCloudState() {
        Preferences.isOnlinePref(getApplicationContext());
        if (Preferences.isOnlinePref(getApplicationContext())) {
            if (FirebaseAuth.getInstance().getUid() == null) {
                return;
            }
            checkCloudSignIn();
        } else {
            setCloudProgress(false);
            dismissCloudDialog();
            driveAuthRequested = false;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final WindowManager windowManager = getWindowManager();
        if (windowManager != null) {
            // Rotation changes the real display size used for decoding and import, and ads depend
            // on portrait mode, so both are refreshed.
            AppUtils.getRealMetrics(windowManager, screenSize);
        }
        refreshAds();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        intent.getLongExtra("ts", 0L);
        intent.getAction();
        // A newly delivered intent must not be swallowed by a skip left over from an earlier
        // onActivityResult.
        skipNextIntent = false;
        handleIncomingIntent(intent);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * The overlay permission result is only logged. A storage denial that arrives under 300 ms
     * shows a dialog that points to settings; a slower one runs the denied action directly. A
     * grant enables storage defaults (except for the camera) and runs the granted action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenshotCaptureService.launchEdgeOnce(this);
        // Makes the next setupPagerAndAssistant skip its permission chain, since the action chosen
        // here already continues resume.
        permissionResultReceived = true;
        final StringBuilder sb = new StringBuilder();
        sb.append("onRequestPermissionsResult permissions.length = ");
        sb.append(permissions.length);
        sb.append(" grantResults.length = ");
        sb.append(grantResults.length);
        sb.append(" permissions[0] = ");
        sb.append(permissions.length > 0 ? permissions[0] : "empty");
        sb.append(" grantResults[0] = ");
        sb.append(grantResults.length > 0 ? (Object) Integer.valueOf(grantResults[0]) : "empty");
        sb.toString();

        if (permissions.length == 1 && permissions[0].equals("android.permission.SYSTEM_ALERT_WINDOW")) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.logAnalyticsClick(getApplicationContext(), "pg_float");
            } else {
                Analytics.logAnalyticsClick(getApplicationContext(), "pd_float");
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            final long elapsedTime = System.currentTimeMillis() - permissionRequestTime;
            // Request at time t with the denial at t + 120 ms gives the settings dialog; at t +
            // 2000 ms the denied action runs directly.
            if (elapsedTime < 300L) {
                Analytics.logAnalyticsClick(getApplicationContext(), "p_fix_set");
                AppUtils.showPermissionDeniedDialog(this,
                        R.string.dialog_title_enable_permissions_for_dalnonia, permissionDeniedAction);
            } else {
                Analytics.logAnalyticsClick(getApplicationContext(), "pd_stor");
                if (permissionDeniedAction != null) {
                    permissionDeniedAction.run();
                }
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissions.length > 0 && permissions[0].equals("android.permission.CAMERA")) {
                Analytics.logAnalyticsClick(getApplicationContext(), "gave_cam_perm");
            } else {
                Analytics.logAnalyticsClick(getApplicationContext(), "pg_stor");
                SettingsView.enableDefaults(getApplicationContext());
            }
            // Runs the next link of the chain set up in setupPagerAndAssistant; for a write grant
            // this requests the read permission.
            if (permissionGrantedAction != null) {
                permissionGrantedAction.run();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logLevelStart(getApplicationContext(), "PImAct");
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.logLevelEnd(getApplicationContext(), "PImAct");
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Only the two moderate-to-low levels of pressure while running clear the caches; other
        // levels are left to the superclass.
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW) {
            CacheResetter.resetAll();
        }
    }

    public final void clearAssistantDialog(CheckBox checkBox) {
        // Also used as the tip's dismiss listener, so a ticked "don't ask again" box is recorded
        // however the dialog closes; the reference is cleared so that the tip can be shown again
        // later.
        AppUtils.markDontAskIfChecked(checkBox, 8L);
        assistantDialog = null;
    }

    /**
     * Stored in RecentsTabHost.signInAction. With backup on and a network, it clears
     * signInSkipped, calls ensureSignedIn with fromExternal true (skipping the install-age delay)
     * and shows the list. With backup off, it revokes access.
     */
    public final void resumeSignIn() {
        if (Preferences.isOnlinePref(this)) {
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                signInSkipped = false;
                ensureSignedIn(true, this::refreshCloudState, true);
                if (pager != null) {
                    pager.setCurrentItem(1, false);
                }
            }
        } else {
            revokeAccess();
        }
    }

    /**
     * Hides the title, the menu buttons and the fragments' controls. It does not set fullscreen;
     * FullscreenToggleTask sets that before this runs, and returns early if the title view is
     * missing.
     */
    public void enterFullscreen() {
        final View title = findViewById(R.id.title);
        if (title == null) {
            return;
        }
        title.setVisibility(View.GONE);
        AppUtils.setWindowChildVisibility(getWindow(), R.id.screenshot_view_buttons, View.GONE);
        final RecentsTabHost currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.hideControls();
        }
        final RecentsTabHost firstFragment = getFirstFragment();
        if (firstFragment != null) {
            firstFragment.setOverlayHidden(true);
        }
    }

    /**
     * Without a Firebase user, only the online flag is cleared. Offline, the no-internet dialog is
     * shown and nothing is revoked. Otherwise CloudBackup revokes access: success signs out, and
     * failure turns backup off and explains why.
     */
    public final void revokeAccess() {
        if (FirebaseAuth.getInstance().getUid() == null) {
            Preferences.setOnlinePref(getApplicationContext(), false);
            return;
        }
        if (!AppUtils.isNetworkConnected(getApplicationContext())) {
            showNoInternetDialog();
        } else {
            CloudBackup.revokeAccess(() -> runOnUiThread(() -> {
                Preferences.setOnlinePref(getApplicationContext(), false);
                FirebaseAuth.getInstance().signOut();
            }), () -> runOnUiThread(() -> {
                // Connectivity is checked again when the failure arrives, to choose between the
                // revoke error and no-internet dialogs.
                final boolean connected = AppUtils.isNetworkConnected(getApplicationContext());
                CrashLogger.flush();
                Preferences.setOnlinePref(getApplicationContext(), false);
                dismissCloudDialog();
                if (connected) {
                    showRevokeErrorDialog();
                } else {
                    showNoInternetDialog();
                }
            }));
        }
    }

    /**
     * Saves the brightness mode and level, then forces manual mode at 255, the maximum of the
     * setting's 0 to 255 range. Reading or writing fails without the WRITE_SETTINGS grant and is
     * ignored, and runnable runs in every case.
     */
    public void setBrightnessAndRun(final Runnable runnable) {
        try {
            originalBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (final Exception e) {
        }
        runnable.run();
    }

    /**
     * Declining turns the full-brightness preference off, so later fullscreen toggles go straight
     * in without asking.
     */
    public void onBrightnessLater(final Runnable runnable, final DialogInterface dialog, final int which) {
        runnable.run();
        Preferences.setFullBrightnessInFs(getApplicationContext(), false);
        AppUtils.dismissDialog(dialog);
    }

    /**
     * Loads the promo pager once per activity, latched by adsLoaded, when the gate and the device
     * allow requests; otherwise it hides the strip. Page 0 always ends with the strip hidden.
     */
    public final void refreshAds() {
        if (!isAssistantConfigured()) {
            hideAdsContainer();
            return;
        }
        if (DeviceCheck.shouldRequestAds(this)) {
            if (!adsLoaded) {
                adsLoaded = true;
                final View adsContainer = findViewById(R.id.ad_wrapper_container);
                final ViewPager adPager = (ViewPager) findViewById(R.id.ad_wrapper_view_pager);
                final PromoView promoAdapter = new PromoView(adPager);
                // adsLoaded is already true at this point, so a missing ad view returns without
                // loading and later calls do not try again.
                if (adPager == null || adsContainer == null) {
                    return;
                }
                adPager.setAdapter(promoAdapter);
                PromoManager.requestPromoAd(this, promoAdapter, null);
                showAdsContainer();
            }
        } else {
            hideAdsContainer();
        }
        if (pager != null && pager.getCurrentItem() == 0) {
            hideAdsContainer();
        }
    }

    /**
     * Opens the system page where WRITE_SETTINGS is granted for this package and turns on full
     * brightness. The fullscreen flag was already set by FullscreenToggleTask, so the next toggle
     * exits fullscreen.
     */
    public void onOpenWriteSettings(final DialogInterface dialog, final int which) {
        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        startActivity(i);
        Preferences.setFullBrightnessInFs(getApplicationContext(), true);
        AppUtils.dismissDialog(dialog);
    }

    public final void setGeneralProgressShown(final boolean show) {
        if (show) {
            showSharingProgressLayout();
        }
        setProgressBarVisible(findViewById(R.id.progress_bar_general), show);
    }

    /**
     * A new instance is attached on each resume, so the deduplication restarts after every pause.
     */
    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at -1 so that the first selection always gets through; a selection equal to the
         * last one is ignored.
         */
        public int currentPage = -1;
        public final WeakReference<ProcessImageActivity> activityRef;

        @Override
        public void onPageSelected(final int position) {
            final ProcessImageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (currentPage != position) {
                currentPage = position;
                Analytics.logSelectContent(activity,
                        activity.getResources().getString(R.string.analytics_page_view),
                        activity.getResources().getString(R.string.analytics_page_view_swipe),
                        activity.getResources().getString(R.string.analytics_content_image));
                ProcessImageActivity.onPageSelectedFromListener(activity, position);
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("onPageSelected position = ");
            sb.append(position);
            sb.append(" activity = ");
            sb.append(activity);
            sb.toString();
        }

        public PageChangeListener(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Receives backup state changes from CloudBackup, which setupPagerAndAssistant registers. The
     * weak reference lets a destroyed activity be collected, and events arriving after that are
     * ignored.
     */
    public static final class CloudCallbacks extends CloudBackup.BackupListener {
        public final WeakReference<ProcessImageActivity> activityRef;

        public CloudCallbacks(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onBackupBlocked() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Backup was blocked, so the online state is reset and, if a network is present,
            // sign-in is offered again.
            resetSignInState(activity);
        }

        @Override
        public void onAuthResolved() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                postCloudProgress(activity, true);
            }
        }

        @Override
        public void onStateReset() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                postCloudProgress(activity, false);
            }
        }
    }

    /**
     * Handed to CloudBackup as a callback; it closes the cloud connection dialog if the activity
     * still exists.
     */
    public static final class DismissDialogTask implements Runnable {
        public final WeakReference<ProcessImageActivity> activityRef;

        public DismissDialogTask(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                dismissLoadingDialog(activity);
            }
        }
    }

    public static final class UpdateRequiredTask implements Runnable {
        public final WeakReference<ProcessImageActivity> activityRef;

        @Override
        public void run() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // CloudBackup may call this from a background thread, and dialogs must be built on the
            // UI thread.
            activity.runOnUiThread(activity::showUpdateAppDialog);
        }

        public UpdateRequiredTask(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    public static final class SyncListener implements CloudBackup.BackupHost {
        public final WeakReference<ProcessImageActivity> activityRef;

        public SyncListener(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Timer task that posts runnable to the handler on each run until UserPresenceReceiver reports
     * the user as present, and then cancels itself. If the handler or runnable has been collected,
     * the run does nothing but the task is not cancelled.
     */
    public static class PresenceCheckTask extends TimerTask {
        public final WeakReference<Handler> handlerRef;
        public final WeakReference<Runnable> runnableRef;

        @Override
        public void run() {
            final Handler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            final Runnable runnable = runnableRef == null ? null : runnableRef.get();
            if (runnable == null) {
                return;
            }
            if (UserPresenceReceiver.isUserPresent()) {
                cancel();
                return;
            }
            handler.post(runnable);
        }

        public PresenceCheckTask(final Handler handler, final WeakReference<Runnable> runnableRef) {
            this.handlerRef = new WeakReference<>(handler);
            this.runnableRef = runnableRef;
        }
    }

    public static final class MainThreadHandler implements RecentsTabHost.ScreenCallbacks {
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final WeakReference<Context> contextRef;

        public MainThreadHandler(final Context context) {
            // Keeps only the application context, weakly, so that the callbacks never hold an
            // activity.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    /**
     * Passed to the pager adapter as its fullscreen toggle. Entering sets fullscreen first, then
     * either enters directly, asks for WRITE_SETTINGS on API 23+ when full brightness is wanted
     * but not allowed, or sets maximum brightness and enters.
     */
    public static final class FullscreenToggleTask implements Runnable {
        public final WeakReference<ProcessImageActivity> activityRef;

        @Override
        public void run() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.fullscreen) {
                activity.exitFullscreen();
            } else {
                Analytics.logAnalyticsClick(activity.getApplicationContext(), "fullscreen_btn");
                activity.fullscreen = true;
                final EnterFullscreenRunnable enterFullscreen = new EnterFullscreenRunnable(activity);
                // With the full-brightness preference off, fullscreen starts without touching
                // system brightness.
                if (!Preferences.isFullBrightnessInFs(activity.getApplicationContext())) {
                    enterFullscreen.activity.enterFullscreen();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(activity.getApplicationContext())) {
                    // If the SDK version is >= Marshmallow, but permissions haven't been granted ask for permission.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.dialog_ask_permission_for_brightness).setCancelable(true)
                            .setNegativeButton(android.R.string.no, (dialog, which) -> activity.onBrightnessLater(enterFullscreen, dialog, which))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> activity.onOpenWriteSettings(dialog, which));
                    AppUtils.showDialogSafe(builder.create(), null);
                } else {
                    // Below API 23, or once writing is allowed, brightness is saved and raised
                    // before fullscreen starts.
                    activity.setBrightnessAndRun(enterFullscreen);
                }
            }
        }

        public FullscreenToggleTask(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    public static final class EmptyAsyncTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public Void processInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Saving a screen before binding a reminder: once the row id exists, the alarm row is
     * inserted, the intent is rewritten to open this row, and the notification is scheduled.
     * Unlike the other listeners, it holds the activity strongly.
     */
    public static class ReminderSaveCallback implements RecentsTabHost.OnFavoriteListener {
        public final ProcessImageActivity activity;
        public final ScreenInfoProto$Reminder reminder;

        @Override
        public void onSaved(final long rowId) {
            DataContentProvider.insertAlarmReminder(activity.getContentResolver(), reminder, rowId);
            final Activity target = activity;
            if (!target.isDestroyed()) {
                try {
                    // handleIncomingIntent will treat the rewritten intent as
                    // open_saved_thumbnail, unless skipNextIntent (set by onActivityResult) skips
                    // it once. The rewrite is only done while the activity is alive.
                    target.setIntent(ProcessImageActivity.buildIntentForRow(rowId, target.getApplicationContext(),
                            target.getIntent()));
                } catch (Exception e) {
                    CrashLogger.logException(e, ProcessImageActivity.TAG, "resetIntentForRowIdAndUpdateActivity", null);
                }
            }
            new StringBuilder("Creating alarm notification for proto: ").append(reminder).toString();
            NotificationsService.scheduleNotification(activity.getApplicationContext(), reminder, rowId);
        }

        public ReminderSaveCallback(final ProcessImageActivity activity, final ScreenInfoProto$Reminder reminder) {
            this.activity = activity;
            this.reminder = reminder;
        }
    }

    /**
     * Actions that the pager fragments send to the activity: show the saved list (page 0), open
     * fast track and finish, or refresh thumbnails after a change.
     */
    public static class FragmentListener implements RecentsTabHost.ThumbnailsActionListener {
        public final WeakReference<ProcessImageActivity> activityRef;

        @Override
        public void onShowSavedList() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                activity.pager.setCurrentItem(0);
            }
        }

        public FragmentListener(final ProcessImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onOpenFastTrack() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                openFastTrackAndFinish(activity);
            }
        }

        @Override
        public void onThumbnailsChanged() {
            final ProcessImageActivity activity = activityRef.get();
            if (activity != null) {
                enableFragmentOverlay(activity);
            }
        }
    }
}
