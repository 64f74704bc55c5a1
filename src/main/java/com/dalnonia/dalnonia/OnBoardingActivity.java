/*
 * Drives a multi-step on-boarding flow whose pages live in a ViewPager with swipe paging turned
 * off, so only code changes the page. The static fields currentStep, selectedOption and
 * selectedOptionLayout hold the flow's position across activity instances. The startWith helpers
 * store a launch mode in preferences, and onResume maps that mode to a step and then to a pager
 * page. Choosing a capture option configures ScreenshotCaptureService and moves to the matching
 * page. Legal pages load through PageLoader into a dialog, with weak-reference callbacks posting
 * results to the main-thread handler. Back presses walk back through the steps before the activity
 * finishes.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.overlay.AchievementUnlocker;
import app.overlay.Analytics;
import app.overlay.RemoteConfigManager;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.NotificationHelper;
import app.overlay.OnBoardingPagerAdapter;
import app.overlay.PageLoader;
import app.overlay.FileDownloader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The static state below is shared by every instance in the process, so a relaunch through
 * startWithReason resumes with whatever step the previous instance left.
 */
public class OnBoardingActivity extends BaseScreenActivity {

    /**
     * Used as the tag for exceptions logged through CrashLogger.
     */
    public static final String TAG = OnBoardingActivity.class.getSimpleName();

    // Current on-boarding step
    public static int currentStep = 0;

    // Selected capture option
    public static int selectedOption = -1;

    /**
     * Holds the elapsedRealtime, in milliseconds, of the last capture request or pause. onResume
     * leaves the capture helpers running when this is under 2000 ms old, and onBackPressed sets it
     * to 0 so the next check always passes.
     */
    public static AtomicLong lastCaptureRequestTime = new AtomicLong(0);

    /**
     * onResume locks and immediately unlocks this, so it waits until any other holder releases it.
     */
    public static final Lock overlayLock = new ReentrantLock();

    // Layout of the selected on-boarding option, -1 if none
    public static int selectedOptionLayout = -1;
    /**
     * Records in onCreate whether the display was at its natural orientation.
     */
    public static boolean nativeOrientation = false;

    /**
     * Created in onCreate; onBackPressed asks it to move to the suggested mode before leaving step
     * 2.
     */
    public OnBoardingPagerAdapter pagerAdapter;

    /**
     * Main-looper handler, created only when onCreate does not skip on-boarding. PageLoadCallback
     * and the 500 ms advance task post through it.
     */
    public Handler handler;

    /**
     * Replaced by a new PageLoadCallback on every showLegalDialog call.
     */
    public PageLoader.LoadListener pageLoadListener = null;

    /**
     * Run by onRequestPermissionsResult according to the first grant result; a null action is
     * skipped.
     */
    public Runnable permissionGrantedAction = null;
    public Runnable permissionDeniedAction = null;
    public Runnable permissionQuickDeniedAction = null;

    /**
     * Wall-clock milliseconds compared against in onRequestPermissionsResult. While it is 0, any
     * denial is far older than 300 ms and counts as a normal denial.
     */
    public long permissionRequestTime = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so that the inflated layout picks it up.
        setTheme(R.style.AppTheme_OnBoarding);
        // Notification id 100001 is also cancelled in onResume and requestStoragePermission.
        NotificationHelper.cancelNotification(this, 100001);

        // Remember whether the display is at its natural orientation
        nativeOrientation = AppUtils.isDisplayAtNativeOrientation(this);

        // Skips before any layout is set: the saved list opens and this activity finishes.
        if (shouldSkipOnBoarding()) {
            ProcessImageActivity.launchSavedList(this);
            finish();
            return;
        }

        // Turn off auto-save
        Preferences.setSharedPrefValue(this, "auto_save", String.valueOf(false), false, false);
        ProcessImageActivity.exitRequested.set(true);
        // Created only past the skip check, so it exists whenever the pager does.
        handler = new Handler(Looper.getMainLooper());

        setContentView(R.layout.on_boarding_activity);
        AppUtils.setFullscreenImmersive(this);

        final ViewPagerWithPagingControl viewpager = findViewById(R.id.view_pager);
        // Links clicked inside pager pages reach showLegalDialog through LinkClickListener, using
        // a TextView.
        viewpager.setAdapter(pagerAdapter = new OnBoardingPagerAdapter(this, new LinkClickListener(this)));
        // Page forward gesture is disabled
        viewpager.setPagingEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy as well as in every onResume.
        PleaseHoldHomeButtonActivity.pendingScreenshot = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationHelper.cancelNotification(this, 100001);
        // Steps 3 and later depend on a chosen option, so without one the flow falls back to the
        // chooser. For example, currentStep 4 with selectedOptionLayout -1 becomes 2.
        if (selectedOptionLayout == -1 && currentStep >= 3) {
            currentStep = 2;
        }

        // Boolean.parseBoolean yields false for null or any text other than "true", so a missing
        // flag reads as not pressed.
        boolean userPressedQuest = Boolean.parseBoolean(Preferences.getPrefFlagged(this, "upwmpd"));
        // Unless the flag is set, the helpers are stopped when the last capture request is at
        // least 2000 ms old. A pause at 10000 ms followed by a resume at 11500 ms gives 1500, so
        // the helpers keep running.
        if (!userPressedQuest &&
                SystemClock.elapsedRealtime() - lastCaptureRequestTime.get() > 2000) {
            // Here the assist helper is disabled only on API 23 and above, while onBackPressed
            // disables it on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ScreenshotCaptureService.disableAssistConfigHelper(this);
            }
            ScreenshotCaptureService.stopEdgeConfigHelper(this);
        }

        // The flag is cleared right after being read, so it affects only this resume.
        Preferences.setUpwmpd(this, false);
        // onPause hides the pager, so it has to be shown again here.
        findViewById(R.id.view_pager).setVisibility(View.VISIBLE);

        // Wait until no other thread holds the lock
        try {
            // lock() blocks, and the finally block releases it at once, so the main thread never
            // keeps it.
            overlayLock.lock();
        } finally {
            overlayLock.unlock();
        }

        // isOlderInstall returns OnBoardingPagerAdapter.isFreshInstall. When it is false and the
        // home-button option is not selected, an active assistant service sends the flow to the
        // option page on API 23 and above.
        if (AppUtils.isAssistantServiceActive(this)) {
            AchievementUnlocker.unlockAchievement(getApplicationContext(), "casasist");

            if (!isOlderInstall(this)
                    && selectedOptionLayout != R.layout.on_boarding_option_home_button) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    goToStepThree();
                }
            }
        }

        PleaseHoldHomeButtonActivity.pendingScreenshot = null;

        // Checked again after the resume work, so a state that now qualifies for skipping leaves
        // for the saved list.
        if (shouldSkipOnBoarding()) {
            ProcessImageActivity.launchSavedList(this);
            finish();
            return;
        }

        // These checkpoints and the launch counter are reset on every resume that continues
        // on-boarding.
        Preferences.setCheckPoint(this, "aaob", false);
        Preferences.setCheckPoint(this, "acob", false);
        PleaseHoldHomeButtonActivity.launchCount = 0;

        // Maps the stored launch mode to a step. Mode 1 shows the edge with hints at step 4. Mode
        // 2 selects the floating button and resets the mode to 0, so it applies once. Modes 3 and
        // 6 return to the chooser with no option. Mode 4 selects the home button at step 3. Mode 5
        // opens the agreement and stops. Only mode 2 is reset here; the others apply again on
        // every resume.
        switch (Preferences.getObLaunchMode(this)) {
            case 1:
                ScreenshotCaptureService.launchEdgeWithHints(this);
                currentStep = 4;
                break;

            case 2:
                currentStep = 2;
                selectOnBoardingOption(R.layout.on_boarding_option_floating_button);
                Preferences.putPref(this, "ob_launch_mode", String.valueOf(0));
                break;

            case 3:
            case 6:
                currentStep = 2;
                selectedOptionLayout = -1;
                Preferences.setObSugMode(this, OnBoardingPagerAdapter.DEFAULT_MODE);
                break;

            case 4:
                currentStep = 3;
                selectedOptionLayout = R.layout.on_boarding_option_home_button;
                break;

            case 5:
                // No need to continue, the user agreement page is shown instead
                launchUserAgreement();
                return;

            default:
                break;
        }

        // At step 0 the advance is checked again after 500 ms; at step 2 the chooser page opens at
        // once.
        if (currentStep == 0) {
            handler.postDelayed(new DelayedAdvanceTask(this), 500);
        } else if (currentStep == 2) {
            goToStepThree();
        }

        // Check if user agreed to the terms and conditions
        if (!Preferences.isAgreedTermsAndPrivacy(this)) {
            // Without agreement the step becomes 0, which no case of the following switch handles,
            // so the pager stays where it is.
            currentStep = 0;
        } else {
            // After agreement, the "cap_via_mp" flag sends the flow back to the chooser.
            if (Boolean.parseBoolean(Preferences.getPrefFlagged(this, "cap_via_mp"))) {
                currentStep = 2;
            }
        }

        // Step s from 3 to 5 opens page s + 1, and step 2 opens page 3. goToStepThree can
        // therefore run more than once in a single resume.
        switch (currentStep) {
            case 2:
                goToStepThree();
                break;
            case 3:
                selectedOption = 0;
                currentStep = 3;
                navigateToPage(4);
                break;
            case 4:
                selectedOption = 1;
                currentStep = 4;
                navigateToPage(5);
                // Stored as the string "true" through putPref, while finishFloatingSetup uses
                // Preferences.setEdgeObMode.
                Preferences.putPref(this, "edge_ob_mode", String.valueOf(true));
                break;
            case 5:
                selectedOption = 2;
                currentStep = 5;
                navigateToPage(6);
                break;
        }
    }

    // Shows an alert dialog with the given page loaded into a text view or a web view.
    public final void showLegalDialog(final String uri, boolean externalWebView) {
        // Builds a RelativeLayout holding a white panel with a centred spinner and, above it,
        // either a TextView or a WebView. It then attaches a PageLoadCallback that swaps the
        // spinner for the loaded page.
        final PageLoader pageLoader;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ProgressBar progBar;
        TextView textView;
        WebView webView;
        RelativeLayout vg;

        builder.setTitle(R.string.app_name);

        vg = new RelativeLayout(this);
        vg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Exactly one of these is non-null, chosen by externalWebView, and later code branches on
        // textView != null.
        textView = externalWebView ? null : new TextView(this);
        webView = externalWebView ? new WebView(this) : null;

        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // One LayoutParams object is shared by the content view and the spinner panel, so both
        // fill the dialog area from the top-left.
        contentLp.alignWithParent = true;
        contentLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // Returns the params set when vg was created, so the cast holds.
        RelativeLayout.LayoutParams vgLp = (RelativeLayout.LayoutParams) vg.getLayoutParams();
        vgLp.addRule(RelativeLayout.ALIGN_PARENT_START);

        final int padding = getResources()
                .getDimensionPixelSize(R.dimen.padding_dialog_with_legal_html);
        if (textView != null) {
            textView.setPadding(padding, padding, padding, padding);
            textView.setLayoutParams(contentLp);
        } else {
            webView.setLayoutParams(contentLp);
        }

        RelativeLayout progBarRl = new RelativeLayout(this);
        progBarRl.setBackgroundColor(Color.WHITE);
        progBarRl.setLayoutParams(contentLp);

        progBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progLp.alignWithParent = true;
        progLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progBar.setLayoutParams(progLp);

        progBarRl.addView(progBar);
        // The panel is added before the content view, so the content is drawn over it.
        vg.addView(progBarRl);

        if (textView != null) {
            vg.addView(textView);
        } else {
            vg.addView(webView);
        }

        // The callback holds the views only weakly, so the dialog's views can be collected while a
        // load is still pending.
        pageLoadListener = new PageLoadCallback(this, progBar, textView, webView);
        pageLoader = PageLoader.create(uri, pageLoadListener);

        builder.setView(vg);
        // The Close button and a cancel both call clearListener, so every way of closing detaches
        // the loader.
        builder.setNegativeButton(R.string.text_close_dialog_button, (dialog, which) -> {
            AppUtils.dismissDialog(dialog);
            pageLoader.clearListener();
        });

        builder.setOnCancelListener(dialog -> pageLoader.clearListener());

        // Show dialog
        AppUtils.showDialogSafe(builder.create(), null);
    }

    // Go to page one unless it is already shown
    public final boolean tryGoToPageOne(boolean immediate) {
        // Returns true only if the pager moved to page 1 and the adapter is either null or
        // introReady. If the intro is not ready, the pager still moves to page 1 but false is
        // returned, and onBackPressed then finishes. The flag is passed as ViewPager's
        // smoothScroll argument.
        final ViewPager vp = findViewById(R.id.view_pager);

        if (vp != null && vp.getCurrentItem() != 1) {
            // The current step is appended to the event name, for example "obobpgfi#1".
            Analytics.logAnalyticsClick(getApplicationContext(), "obobpgfi#" + currentStep);
            vp.setCurrentItem(1, immediate);

            final OnBoardingPagerAdapter adapter = (OnBoardingPagerAdapter) vp.getAdapter();
            if (adapter != null) {
                // Setup user agreement page only if ready
                if (adapter.introReady) {
                    adapter.setupPage(1);
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // A failure while dispatching a touch is logged and the event is reported as consumed
        // instead of propagating.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (final Exception e) {
            CrashLogger.logException(e, TAG, "OnBoardActivity.dispatchTouchEvent", null);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Launch mode 5 only shows the agreement, so back leaves without touching the capture
        // helpers.
        if (Preferences.getObLaunchMode(this) == 5) {
            finishAfterTransition();
            return;
        }

        // Tears down the capture helpers. Zeroing lastCaptureRequestTime makes the next onResume's
        // 2000 ms check pass.
        ScreenshotCaptureService.disableAssistConfigHelper(this);
        ScreenshotCaptureService.stopEdgeConfigHelper(this);
        ScreenshotCaptureService.sendAssistCommand(this, 13, false);
        lastCaptureRequestTime.set(0);

        Analytics.logAnalyticsClick(getApplicationContext(), "obobp#" + currentStep);

        ScreenshotCaptureService.hideEdge(this);

        // Step 6 is set by handleAgreementAction. Like steps 3 to 5, it returns to the chooser
        // page, and it also logs a debug event.
        if (currentStep == 6) {
            Analytics.logDebug(Analytics.appContext, "backOn1stNot");
            goToStepThree();
            return;
        }

        if (currentStep == 3 || currentStep == 4 || currentStep == 5) {
            goToStepThree();
            return;
        }

        // Launch mode 6 returns to the saved list instead of stepping back further.
        if (Preferences.getObLaunchMode(this) == 6) {
            ProcessImageActivity.launchSavedList(this);
            finishAfterTransition();
            return;
        }

        // At the chooser, the adapter can consume back by switching to its suggested mode.
        // Otherwise the agreement page opens, which succeeds whenever the pager exists. A full
        // walk from step 4 goes to the chooser, then the agreement, then page 1, and then the
        // activity finishes.
        if (currentStep == 2) {
            if (pagerAdapter.moveToSuggestedMode()) {
                return;
            }
            if (launchUserAgreement()) {
                return;
            }
        }

        // On the agreement step, back moves to page 1. If page 1 is already shown, or the intro is
        // not ready, the activity finishes.
        if (currentStep == 1) {
            if (tryGoToPageOne(false)) {
                return;
            }
        }
        // Finish activity
        finishAfterTransition();
    }

    // Applies the on-boarding option identified by its layout.
    public final void selectOnBoardingOption(int optionLayout) {
        // Stored before acting, so onResume's fallback for steps 3 and above sees that an option
        // was chosen.
        selectedOptionLayout = optionLayout;

        switch (optionLayout)
        {
            // On API 23 and above, the page does not change here. The capture time is stamped so a
            // resume within 2000 ms keeps the helpers, and the assist helper is configured with
            // the real display size and orientation. Older versions go straight to page 4 at step
            // 3.
            case R.layout.on_boarding_option_home_button:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Point sz = new Point();
                    AppUtils.getRealMetrics(getWindowManager(), sz);
                    lastCaptureRequestTime.set(SystemClock.elapsedRealtime());
                    final boolean orientationPortraitNatural = AppUtils.isDisplayAtNativeOrientation(this);
                    ScreenshotCaptureService.hideEdge(this);
                    ScreenshotCaptureService.setAssistConfigHelper(this, true, orientationPortraitNatural, sz);
                } else {
                    Preferences.setObSugMode(this, OnBoardingPagerAdapter.DEFAULT_MODE);
                    selectedOption = 0;
                    currentStep = 3;
                    navigateToPage(4);
                }
                break;

            // When the callback given to launchEdgeWhenDone runs, a successful launchEdgeWithHints
            // moves to page 5. Otherwise the edge config helper starts with the real display size.
            case R.layout.on_boarding_option_floating_button:
                Preferences.setFloatingButton(this, true);
                ScreenshotCaptureService.launchEdgeWhenDone(this, () -> {
                    if (ScreenshotCaptureService.launchEdgeWithHints(this)) {
                        finishFloatingSetup();
                    } else {
                        final Point sz = new Point();
                        AppUtils.getRealMetrics(getWindowManager(), sz);
                        ScreenshotCaptureService.setEdgeConfigHelper(this, true, sz);
                    }
                });
                break;
            // Starts the capture notification and moves to page 6 at step 5.
            case R.layout.on_boarding_option_notification:
                startNotificationCapture();
                selectedOption = 2;
                currentStep = 5;
                navigateToPage(6);
                break;
            case R.layout.user_agreement_layout:
                launchUserAgreement();
                break;
        }
    }

    /**
     * Sets step 1 and scrolls to page 2 with animation; returns false only when the pager view is
     * not found.
     */
    public final boolean launchUserAgreement() {
        final ViewPager vp = findViewById(R.id.view_pager);

        if (vp != null) {
            currentStep = 1;
            final OnBoardingPagerAdapter adapter = (OnBoardingPagerAdapter) vp.getAdapter();

            vp.setCurrentItem(2, true);
            if (adapter != null) {
                adapter.setupPage(2);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets both notification preferences before building the notification, so isNotForCapKeep
     * reads the value just written.
     */
    public final void startNotificationCapture() {
        Preferences.setNotForCap(getApplicationContext(), true);
        Preferences.setSharedPrefValue(getApplicationContext(),
                "notForCapKeep", String.valueOf(true), false, false);

        // Show the notification
        Context context = getApplicationContext();
        ScreenshotCaptureService.showNotification(context,
                ScreenshotCaptureService.buildCaptureNotification(context, false, false),
                Preferences.isNotForCapKeep(context), 1, false);
    }

    /**
     * Produces the same step and page as launch mode 1 does through onResume.
     */
    public final void finishFloatingSetup() {
        selectedOption = 1;
        currentStep = 4;

        navigateToPage(5);
        Preferences.setEdgeObMode(this, true);
    }

    /**
     * Callback for the web page loading progress
     */
    public static final class PageLoadCallback implements PageLoader.LoadListener {
        /**
         * Everything is held weakly. Once the activity is gone the callbacks return early, and
         * views that have been collected arrive as null, which both UI methods accept.
         */
        public final WeakReference<OnBoardingActivity> activityRef;
        public final WeakReference<ProgressBar> barRef;
        public final WeakReference<TextView> textViewRef;
        public final WeakReference<WebView> webViewRef;

        public PageLoadCallback(@NonNull final OnBoardingActivity activity,
                                @NonNull final ProgressBar progBar,
                                @Nullable final TextView tv,
                                @Nullable final WebView wv) {
            this.activityRef = new WeakReference<>(activity);
            this.barRef = new WeakReference<>(progBar);
            this.textViewRef = new WeakReference<>(tv);
            this.webViewRef = new WeakReference<>(wv);
        }

        @Override
        public void onStart() {
            final OnBoardingActivity activityRef = this.activityRef.get();
            if (activityRef == null) {
                return;
            }

            final TextView tvRef = this.textViewRef.get();
            final WebView wvRef = this.webViewRef.get();
            // Posting to the handler moves the view update onto the main looper thread.
            activityRef.handler.post(() -> activityRef.showLoadingMessage(tvRef, wvRef));
        }

        /**
         * Progress is ignored; only the start and the result change the UI.
         */
        @Override
        public void onProgress(URL url, int progress) {
        }

        @Override
        public void onResult(final boolean successful, final String loadedUrl, final byte[] result) {
            final OnBoardingActivity activityRef = this.activityRef.get();
            if (activityRef == null) {
                return;
            }

            final ProgressBar barRef = this.barRef.get();
            final TextView tvRef = this.textViewRef.get();
            final WebView wvRef = this.webViewRef.get();
            // The result bytes are decoded in onPageLoaded on the main thread.
            activityRef.handler.post(() -> activityRef.onPageLoaded(barRef, successful, result, tvRef, wvRef, loadedUrl));
        }
    }

    /**
     * Web link click callback
     */
    public static final class LinkClickListener implements OnBoardingPagerAdapter.OnBoardingHost {
        /**
         * Routes link clicks from pager pages into a TextView-based legal dialog; once the
         * activity is collected, clicks do nothing.
         */
        public final WeakReference<OnBoardingActivity> activityRef;

        public LinkClickListener(@NonNull final OnBoardingActivity rootRef) {
            this.activityRef = new WeakReference<>(rootRef);
        }

        public void onLinkClicked(final String url) {
            final OnBoardingActivity activityRef = this.activityRef.get();
            if (activityRef != null) {
                showLegalPage(activityRef, url, false);
            }
        }
    }

    /**
     * Runs onDelayedAdvance if the activity still exists
     */
    public static final class DelayedAdvanceTask implements Runnable {
        /**
         * Holding the activity weakly keeps the pending 500 ms post from holding it alive.
         */
        public final WeakReference<OnBoardingActivity> activityRef;

        public DelayedAdvanceTask(@NonNull final OnBoardingActivity rootRef) {
            this.activityRef = new WeakReference<>(rootRef);
        }

        @Override
        public void run() {
            final OnBoardingActivity activityRef =
                    this.activityRef.get();
            if (activityRef != null) {
                onDelayedAdvance(activityRef);
            }
        }
    }

    /**
     * Reads currentStep when the task runs, not when it was posted. If the step became 2 during
     * the 500 ms, the chooser opens; if it is still 0, nothing happens.
     */
    public static void onDelayedAdvance(@NonNull final OnBoardingActivity activityRef) {
        if (currentStep == 2) {
            activityRef.goToStepThree();
        }
    }

    public static void showLegalPage(@NonNull final OnBoardingActivity activityRef,
                                     final String url, final boolean fromMenu) {
        // fromMenu is passed as externalWebView, so true shows a WebView and false a TextView.
        activityRef.showLegalDialog(url, fromMenu);
    }

    // Select on boarding option
    public static void selectOption(@NonNull final OnBoardingActivity activityRef,
                                    final int layoutId) {
        activityRef.selectOnBoardingOption(layoutId);
    }

    // Go to page one of OnBoarding
    public static boolean navigateToPageOne(@NonNull final OnBoardingActivity activityRef,
                                            final boolean immediate) {
        return activityRef.tryGoToPageOne(immediate);
    }

    public static void requestStoragePermission(@NonNull final Context context) {
        // Only cancels notification 100001, the same id cleared in onCreate and onResume.
        NotificationHelper.cancelNotification(context, 100001);
    }

    /**
     * Launch mode 6 never skips. Otherwise on-boarding is skipped when saved screenshots exist and
     * isFreshInstall is false; a count of 3 with isFreshInstall false skips.
     */
    public final boolean shouldSkipOnBoarding() {
        if (Preferences.getObLaunchMode(this) == 6) {
            return false;
        }
        return AchievementUnlocker.getSavedCount(this) > 0
                && !OnBoardingPagerAdapter.isFreshInstall(this);
    }

    /**
     * Tells the launcher whether on-boarding has to run; it is the static form of
     * shouldSkipOnBoarding, negated, for callers that are not the on-boarding screen.
     */
    public static boolean shouldShow(@NonNull final Context context) {
        if (Preferences.getObLaunchMode(context) == 6) {
            return true;
        }
        // A saved count of 0 shows on-boarding whatever the install state.
        return !(AchievementUnlocker.getSavedCount(context) > 0
                && !OnBoardingPagerAdapter.isFreshInstall(context));
    }

    /**
     * Plain start from the launcher; the other starts go through startWithReason.
     */
    public static void start(@NonNull final Context context) {
        final Intent intent = new Intent(context, OnBoardingActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startWithScreenshotService(@NonNull final Context context) {
        // Tears down the assist helper, then launches with mode 2, which makes onResume select the
        // floating-button option.
        ScreenshotCaptureService.disableAssistConfigHelper(context);
        ScreenshotCaptureService.sendAssistCommand(context, 13, false);
        startWithReason(context, 2);
    }

    public static void startWithReason(@NonNull final Context ctx, final int obState) {
        final Intent obIntent = new Intent(ctx, OnBoardingActivity.class);
        // CLEAR_TASK together with NEW_TASK starts on-boarding as the only activity of its task.
        obIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra is present but holds null, so handleAgreementAction's case 2 finds no
        // PendingIntent and opens the chooser.
        obIntent.putExtra("extra_pending_intent", (Parcelable) null);

        // Stored before starting, so onResume reads this mode.
        Preferences.setObLaunchMode(ctx, obState);
        ctx.startActivity(obIntent);
    }

    public static boolean startIfOlderInstall(@NonNull final Activity activity) {
        if (isOlderInstall(activity)) {
            // Turns off the floating button and launches with mode 0, which onResume's mode switch
            // leaves to its default.
            Preferences.setFloatingButton(activity, false);
            startWithReason(activity, 0);
            return true;
        }
        return false;
    }

    public static void startWithPageOne(@NonNull final Context ctx) {
        startWithReason(ctx, 1);
    }

    public static void startWithPageThree(@NonNull final Context ctx) {
        startWithReason(ctx, 3);
    }

    public static void startForHomeButton(@NonNull final Context ctx) {
        startWithReason(ctx, 4);
    }

    public static boolean isOlderInstall(@NonNull final Context ctx) {
        // When the result is true, two debug events are logged, one with the screenshot count from
        // DataContentProvider.
        boolean result = OnBoardingPagerAdapter.isFreshInstall(ctx);
        if (result) {
            Analytics.logDebug(ctx, "olderInstallVersion");
            Analytics.logDebug(ctx, "numScrInDb=" + DataContentProvider.getSelectionCount(ctx));
        }
        return result;
    }

    // Called when the user agreement has been accepted.
    // May launch ProcessImageActivity or continue the on-boarding otherwise.
    public static void handleAgreementAction(@NonNull final OnBoardingActivity currentRef) {
        // Prefetches the demo video for the current orientation: index 0 when the display is at
        // its natural orientation, 1 otherwise.
        boolean atNativeOrientation =
                AppUtils.isDisplayAtNativeOrientation(currentRef);

        // Cache the demo video matching the display orientation
        FileDownloader.getCachedFile(currentRef,
                MyPressHomeButtonDemoVideoOverlayView.VIDEO_FILE_NAMES[atNativeOrientation ? 0 : 1]);

        // With saved screenshots and either the app as assistant or the floating button on,
        // on-boarding ends. A zero achievement count is first repaired from the database count: 5
        // rows with a count of 0 write "5".
        final int numSavedScreenshots = DataContentProvider.getSelectionCount(currentRef);
        if (numSavedScreenshots > 0 && (AppUtils.isAssistantSelf(currentRef)
                || Preferences.isFloatingButton(currentRef))) {
            Analytics.logDebug(Analytics.appContext, "finishOBAfterAgreement");
            if (AchievementUnlocker.getSavedCount(currentRef) == 0) {
                Analytics.logDebug(Analytics.appContext, "fixNumSavedScreenshots");
                Preferences.setSharedPrefValue(currentRef, "num_saved_screenshots", String.valueOf(numSavedScreenshots), false, false);
            }
            ProcessImageActivity.launchSavedList(currentRef);
            currentRef.finish();
        } else {
            // Otherwise the remote-config state chooses the next step. State 0 starts notification
            // capture and shows page 7 at step 6. State 1 starts notification capture and opens
            // the saved list without finishing. State 2 sends the launch PendingIntent if there is
            // one, else opens the chooser. Any other value does nothing.
            switch (RemoteConfigManager.agreementLaunchState.get()) {
                case 0: {
                    currentRef.startNotificationCapture();
                    selectedOption = 2;
                    currentStep = 6;
                    // navigateToPage logs events for page 6, for example "fsc#2", before the pager
                    // is moved on to page 7.
                    currentRef.navigateToPage(6);

                    final ViewPager vp = currentRef.findViewById(R.id.view_pager);
                    if (vp != null && vp.getCurrentItem() != 7) {
                        vp.setCurrentItem(7, false);
                        final OnBoardingPagerAdapter adapter = (OnBoardingPagerAdapter) vp.getAdapter();
                        if (adapter != null) {
                            adapter.setupPage(7);
                        }
                    }
                    break;
                }

                case 1:
                    currentRef.startNotificationCapture();
                    ProcessImageActivity.launchSavedList(currentRef);
                    break;

                case 2: {
                    final Intent obIntent = currentRef.getIntent();

                    if (obIntent.hasExtra("extra_pending_intent")) {
                        final PendingIntent pendingIntent = obIntent
                                .getParcelableExtra("extra_pending_intent");

                        if (pendingIntent != null) {
                            // Execute PendingIntent
                            try {
                                // Returns after a successful send; a cancelled intent is logged
                                // and falls through to the chooser.
                                pendingIntent.send();
                                return;
                            } catch (final PendingIntent.CanceledException e) {
                                CrashLogger.logException(e, TAG, "userAgreedPendingIntent", null);
                            }
                        }
                    }

                    currentRef.goToStepThree();
                    break;
                }
            }
        }
    }

    /**
     * Has the adapter show the user agreement for this activity; it does nothing when the pager or
     * adapter is missing.
     */
    public static void resetPagerAdapter(@NonNull final OnBoardingActivity currentRef) {
        final ViewPager vp = currentRef.findViewById(R.id.view_pager);
        if (vp != null) {
            final OnBoardingPagerAdapter adapter =
                    (OnBoardingPagerAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.showUserAgreement(currentRef);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getScreenName() {
        return "OnBoarding";
    }

    // Show the third page of OnBoarding
    public final void goToStepThree() {
        // Step 2 corresponds to pager page 3, set without animation, and setupPage runs on every
        // call.
        currentStep = 2;
        ViewPager vp = findViewById(R.id.view_pager);

        if (vp != null) {
            vp.setCurrentItem(3, false);
            final OnBoardingPagerAdapter adapter = (OnBoardingPagerAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.setupPage(3);
            }
        }
    }

    public final void navigateToPage(int pageNum) {
        Context context = getApplicationContext();
        // Logs three events with N = pageNum - 4: page 6 gives "fsc#2", "fsc#2:pk" or "fsc#2:vk"
        // depending on the orientation check, and "fsc#2-" followed by the language, such as
        // "fsc#2-en".
        Analytics.logAnalyticsClick(context, "fsc#" + (pageNum - 4));
        Analytics.logAnalyticsClick(getApplicationContext(), "fsc#" + (pageNum - 4) +
                (AppUtils.isDisplayAtNativeOrientation(this) ? ":pk" : ":vk"));
        Analytics.logAnalyticsClick(getApplicationContext(), "fsc#" +
                (pageNum - 4) + "-" + Locale.getDefault().getLanguage());

        final ViewPager vp = findViewById(R.id.view_pager);
        final OnBoardingPagerAdapter adapter = (OnBoardingPagerAdapter) vp.getAdapter();

        // setupPage runs whether or not the page changes; only setCurrentItem is skipped when the
        // page is already shown.
        if (vp.getCurrentItem() == pageNum) {
            if (adapter != null) {
                adapter.setupPage(pageNum);
            }
            return;
        }
        vp.setCurrentItem(pageNum, false);
        if (adapter != null) {
            adapter.setupPage(pageNum);
        }
    }

    public void onPageLoaded(ProgressBar progBar, boolean successful, final byte[] result,
                             TextView textView, WebView webView, String loadedUrl) {
        // The spinner is hidden before either outcome is handled.
        AppUtils.setVisibilitySafe(progBar, View.INVISIBLE);

        String loadedContent = null;

        if (successful) {
            try {
                loadedContent = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (loadedContent == null) {
                return;
            }

            if (textView != null) {
                // Links in the loaded text open a further dialog, this time with a WebView.
                AppUtils.setTextWithClickableLinks(textView, loadedContent, url -> showLegalDialog(url, true));
            } else if (webView != null) {
                // The loaded URL is used as the base, so relative links in the page resolve
                // against it.
                webView.loadDataWithBaseURL(loadedUrl, loadedContent, "text/html", "utf-8", null);
            }
        } else {
            // On failure the error string is rendered as HTML, with no base URL for the WebView.
            loadedContent = getResources().getString(R.string.error_while_loading_page);

            if (textView != null) {
                textView.setText(Html.fromHtml(loadedContent));
            } else if (webView != null) {
                webView.loadDataWithBaseURL(null, loadedContent, "text/html", "utf-8", null);
            }
        }
    }

    public void showLoadingMessage(TextView textView, WebView webView) {
        if (textView != null) {
            // The same loading string is rendered as HTML in either kind of view.
            textView.setText(Html.fromHtml(getResources().getString(R.string.loading_web_page)));
        } else if (webView != null) {
            webView.loadDataWithBaseURL(null, getResources().getString(R.string.loading_web_page),
                    "text/html", "utf-8", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stamps the time so that a resume within 2000 ms keeps the capture helpers. The pager
        // stays hidden until onResume shows it.
        lastCaptureRequestTime.set(SystemClock.elapsedRealtime());
        findViewById(R.id.view_pager).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs whatever the permission outcome is.
        ScreenshotCaptureService.launchEdgeOnce(this);

        String logMsg = "onRequestPermissionsResult permissions.length = " + permissions.length
                + " grantResults.length = " + grantResults.length
                + " permissions[0] = " + ((permissions.length > 0) ? permissions[0] : "empty")
                + " grantResults[0] = " + ((grantResults.length > 0) ? (Object) grantResults[0] : "empty");

        // Only the first result counts. A denial within 300 ms of permissionRequestTime, such as a
        // request at 1000 and a result at 1200, runs the quick-denied action. Later denials run
        // the denied action, and empty results run nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED &&
                System.currentTimeMillis() - permissionRequestTime < 300) {
            if (permissionQuickDeniedAction != null) {
                permissionQuickDeniedAction.run();
            }
        } else if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionGrantedAction != null) {
                permissionGrantedAction.run();
            }
        } else if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (permissionDeniedAction != null) {
                permissionDeniedAction.run();
            }
        }
    }
}
