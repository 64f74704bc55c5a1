/*
 * Runs the first-start flow. The user ticks an agreement checkbox whose text links to the privacy
 * policy and terms of use. The next button then asks for write storage access and either imports
 * existing screenshots or finishes right away. runInstallIfNeeded starts this activity while the
 * install version saved in shared preferences is below INSTALL_VERSION, and completeTutorial
 * writes that version back, so the flow shows once per version. Legal documents open in an
 * AlertDialog filled by a PageLoader, whose callbacks post runnables to the UI thread that do
 * nothing once documentListener points at a newer listener. The import reports back through the
 * ImportListener methods, and importTask marks whether one is running.
 */
package com.dalnonia.dalnonia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Html;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.overlay.AppUtils;
import app.overlay.CheckBoxTouchListener;
import app.overlay.PageLoader;
import app.overlay.Preferences;
import app.overlay.ScreenshotImporter;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class DalnoniaInstallActivity extends Activity implements ScreenshotImporter.ImportListener {
    /**
     * Request code for every permission prompt started from this activity.
     */
    private final static int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Raising this value makes runInstallIfNeeded show the flow again to users who finished it
     * before, because the version they stored is then smaller.
     */
    private final static long INSTALL_VERSION = 1;
    /**
     * Shared preferences file and key holding the last completed install version;
     * readInstallVersion reads them and completeTutorial writes them.
     */
    private static final String INSTALL_CONTROL_PREFERENCES = "installControlPrefs";
    private static final String INSTALL_VERSION_KEY = "installVersionKey";
    /**
     * Set by requestPermission right before a check or prompt; onRequestPermissionsResult compares
     * it with the current time to spot a denial that comes back within 300 ms.
     */
    private long permissionRequestTime = 0;
    private FirebaseAnalytics analytics;
    /**
     * Mirrors the checkbox state, and the next button only proceeds while it is true. It is
     * package-private so the nested click listeners can write it.
     */
    boolean agreed = false;
    /**
     * Listener for the legal document currently being fetched.
     */
    private PageLoader.LoadListener documentListener = null;
    /**
     * Callback given to AppUtils for links in the agreement text; it is set in onCreate.
     */
    private AppUtils.LinkCallback linkClickListener = null;
    /**
     * Non-null while a screenshot import started by checkStorageAndImport is running. It keeps a
     * second tap on next from starting another import, and it tells onStartImport and
     * onBackPressed whether there is an import to finish or cancel.
     */
    private ScreenshotImporter.ImportTask importTask = null;

    /**
     * Used when the legal dialog is cancelled by back or an outside tap; the dialog is already
     * closing, so only the loader is stopped.
     */
    static final void cancelFetcher(PageLoader documentFetcher) {
        documentFetcher.cancel(true);
    }

    /**
     * Used by the close button: the dialog is dismissed first, then the loader is cancelled.
     */
    static final void cancelFetcherOnDismiss(PageLoader documentFetcher, DialogInterface dialog) {
        dialog.dismiss();
        documentFetcher.cancel(true);
    }

    /**
     * Precondition: activity must be a DalnoniaInstallActivity, because the cast below fails
     * otherwise. Returns true only if the permission is already granted. With request set, the
     * user is asked and false is returned; the answer arrives later in onRequestPermissionsResult.
     */
    static boolean requestPermission(Activity activity, String permission, boolean request) {
        ((DalnoniaInstallActivity) activity).permissionRequestTime = System.currentTimeMillis();

        // The check comes first, so a permission that is already granted never shows a prompt,
        // even when request is true.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            new StringBuilder("Permission ").append(permission).append(" is granted already");
            return true;
        } else if (request) {
            // The answer arrives later in this activity's onRequestPermissionsResult under
            // PERMISSION_REQUEST_CODE.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    /**
     * Starts this activity and returns true when the stored version is older than INSTALL_VERSION;
     * otherwise it returns false so the caller can go on. Example: a fresh install reads -1, and
     * since -1 < 1 the flow starts.
     */
    public static boolean runInstallIfNeeded(Context context) {
        new StringBuilder("runInstallIfNeeded installVersion = ")
                .append(readInstallVersion(context))
                .append(" INSTALL_VERSION = ").append(INSTALL_VERSION);
        if (readInstallVersion(context) < INSTALL_VERSION) {
            Intent intent = new Intent(context, DalnoniaInstallActivity.class);
            // NEW_TASK is required because the start goes through the application context, which
            // is not an activity. REORDER_TO_FRONT brings an existing instance of this activity
            // forward instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves a touch in the box area to the view origin and returns false, so the CheckBox still
     * handles the event itself. Example: with a compound left padding of 48 px, a touch at x 20
     * becomes (0, 0), while a touch at x 60 on the text is left unchanged.
     */
    static final boolean consumeTouchOutsideText(CheckBox checkBox, MotionEvent event) {
        if (event.getX() < checkBox.getCompoundPaddingLeft()) {
            // Touches left of the checkbox text are moved to the view's origin.
            event.setLocation(0, 0);
        }
        return false;
    }

    /**
     * Returns -1 when nothing was ever stored, so a fresh install always compares below
     * INSTALL_VERSION.
     */
    private static long readInstallVersion(Context context) {
        // MODE_PRIVATE keeps the file to this app; completeTutorial writes the same file and key.
        return context.getSharedPreferences(INSTALL_CONTROL_PREFERENCES, Context.MODE_PRIVATE)
                .getLong(INSTALL_VERSION_KEY, -1);
    }

    /**
     * Finishes the flow. The version is stored first, so a later runInstallIfNeeded stops starting
     * this activity. The saved list is opened and the agreement is recorded before the event is
     * logged and this activity finishes.
     */
    private void completeTutorial() {
        SharedPreferences preferences = getSharedPreferences(INSTALL_CONTROL_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(INSTALL_VERSION_KEY, INSTALL_VERSION);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later readInstallVersion in this process already sees the new version.
        editor.apply();
        ProcessImageActivity.launchSavedList(this);
        Preferences.setAgreedTermsAndPrivacy(getApplicationContext());

        analytics.logEvent("tutorial_complete", null);

        // all preferences set, close the tutorial now
        finish();
    }

    /**
     * Shows the document at url in a dialog: a TextView when showInWebView is false, a WebView
     * when it is true. The view is laid over a white panel with a centered spinner. Assigning
     * documentListener here makes the callbacks of any earlier dialog's loader do nothing.
     */
    final void showLegalDialog(String url, boolean showInWebView) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.app_name);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeParams);

        // Exactly one of these two views is non-null; the rest of this method and both runnables
        // branch on which one.
        final TextView textView = showInWebView ? null : new TextView(this);
        final WebView webView = showInWebView ? new WebView(this) : null;

        // layout params for the document view
        final RelativeLayout.LayoutParams scrollViewChildParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The document view and the progress panel share these params, so both fill the same area
        // and overlap.
        scrollViewChildParams.alignWithParent = true;
        scrollViewChildParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scrollViewChildParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (Build.VERSION.SDK_INT >= 17) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }

        int scrollViewPadding = getResources().getDimensionPixelSize(R.dimen.padding_dialog_with_legal_html);
        // apply the layout params
        if (textView != null) {
            textView.setPadding(scrollViewPadding, scrollViewPadding,
                    scrollViewPadding, scrollViewPadding);
            textView.setLayoutParams(scrollViewChildParams);
        } else {
            webView.setLayoutParams(scrollViewChildParams);
        }

        // layout params to handle hiding and showing the progress bar
        final RelativeLayout progressBarParent = new RelativeLayout(this);
        // The opaque white background covers the area while the spinner shows.
        progressBarParent.setBackgroundColor(Color.WHITE);
        progressBarParent.setLayoutParams(scrollViewChildParams);

        // layout params to center the progress bar
        ProgressBar progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.alignWithParent = true;
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        progressBarParent.addView(progressBar);

        // add components to relative layout, progressbar below the document view
        relativeLayout.addView(progressBarParent);
        if (textView != null) {
            relativeLayout.addView(textView);
        } else {
            relativeLayout.addView(webView);
        }

        final TextView capturedTextView = textView;
        final WebView capturedWebView = webView;

        // Stored in the field before the loader is created. Each runnable compares its own
        // listener with this field, so only the newest dialog's callbacks touch views.
        documentListener = new PageLoader.LoadListener() {
            @Override
            public void onStart() {
                // View updates go through runOnUiThread, which runs them at once when already on
                // the UI thread and queues them otherwise.
                runOnUiThread(new ImportStartRunnable(this, capturedTextView, capturedWebView));
            }

            @Override
            public void onResult(final boolean success, final String url, final byte[] document) {
                runOnUiThread(new ImportResultRunnable(
                        this,
                        progressBar, success, document,
                        capturedTextView, capturedWebView,
                        url));
            }

            // Progress counts are not shown; the spinner alone shows loading.
            @Override
            public void onProgress(final java.net.URL url, final int currentCount) {
            }
        };
        // The loader returned here is the handle both cancel listeners use to stop the fetch.
        PageLoader fetcher = PageLoader.create(url, documentListener);

        alertDialogBuilder.setView(relativeLayout);

        // close button
        alertDialogBuilder
                .setNegativeButton(R.string.text_close_dialog_button,
                        new CancelImportListener(fetcher));

        // Back and outside taps cancel the dialog without going through the negative button, so
        // this listener covers them and also cancels the loader.
        alertDialogBuilder.setOnCancelListener(new CancelDialogListener(fetcher));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Requests storage access and imports the existing screenshots when organizing is enabled,
     * otherwise completes the tutorial.
     */
    final void checkStorageAndImport() {
        // Without write permission this only prompts and waits for the answer. On a grant,
        // onRequestPermissionsResult calls this method again. Read permission is then only
        // checked, not requested.
        if (!requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
            return;
        }
        // Scanning runs once write access is held, whether or not organizing is on.
        ScreenshotScanner.scanScreenshots(getApplicationContext());

        String organizeScreenshots = Preferences.getPref(getApplicationContext(),
                "organize_screenshots");
        // The preference is stored as text. Null, meaning never set, counts as false, and
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" also counts as
        // false.
        boolean isOrganized = organizeScreenshots == null ? false :
                Boolean.valueOf(organizeScreenshots);

        // With organizing off, or without read access, the flow ends at once through
        // completeTutorial. Read access is only checked here, never requested.
        if (!isOrganized ||
                !requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, false)){
            completeTutorial();
        } else {
            new StringBuilder("Was already running: mImportScreenshotsTask = ").append(importTask);
            // A second tap on next while an import runs does nothing, because importTask is still
            // set.
            if (importTask == null) {
                // Shows the overlay that onBackPressed checks to decide whether back cancels the
                // import.
                findViewById(R.id.importing_layer).setVisibility(View.VISIBLE);
                // The listener is passed through a weak reference, so the import holding it does
                // not by itself keep this activity from being collected.
                importTask = ScreenshotImporter.startImport(this, new WeakReference<ScreenshotImporter.ImportListener>(this));
            }
        }
    }

    /**
     * Resets and hides the progress bar. If this activity still owns a running import, it clears
     * importTask and completes the tutorial. After onBackPressed has cancelled the import,
     * importTask is null, so the tutorial stays open.
     */
    @Override
    public final void onStartImport(final int alreadyProcessedFileCount,
                                    final int totalFileCount) {
        ProgressBar progressBar =
                (ProgressBar) findViewById(R.id.install_importing_progress_bar);
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (importTask == null) {
            return;
        }
        importTask = null;
        completeTutorial();
    }

    @Override
    public final void onStart(final int alreadyProcessedFileCount, final int totalFileCount) {}

    @Override
    public final void onProgress(final int percentComplete) {
        ProgressBar progressBar =
                (ProgressBar) findViewById(R.id.install_importing_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(percentComplete);
    }

    @Override
    public final void onCancel(final int alreadyProcessedFileCount, final int totalFileCount) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the importing overlay is visible, back hides it and cancels the import instead of
        // leaving. Clearing importTask makes any later onStartImport call return without
        // completing the tutorial.
        View importingLayer = findViewById(R.id.importing_layer);
        if (importingLayer.getVisibility() == View.VISIBLE) {
            importingLayer.setVisibility(View.GONE);
            if (importTask != null) {
                importTask.cancelRequested = true;
                importTask.cancel(true);
                importTask = null;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        Preferences.setSharedPrefValue(getApplicationContext(), "agreed_terms_and_privacy", null, false, false);

        setContentView(R.layout.user_agreement_layout);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_privacy_policy_and_terms_of_use);
        // agreed is false on a new instance, so the box starts unchecked; onResume ticks it when
        // an agreement is stored.
        checkBox.setChecked(agreed);
        checkBox.setOnClickListener(new CheckBoxClickListener(this));
        
        String privacyPolicyUrl = getString(R.string.url_privacy_policy);
        // Example: on a device set to German, currentLanguage is "de". A privacy URL containing
        // "/de/" gets no suffix, while a URL without it gets the translated English label in
        // parentheses.
        String currentLanguage = Locale.getDefault().getLanguage();
        // Mark links whose URL has no part for the current language as English
        String privacyPolicySuffix = privacyPolicyUrl.contains("/" + currentLanguage + "/") ?
                "" : " (" + getString(R.string.english) + ")";

        String termsOfUseUrl = getString(R.string.url_terms_of_use);
        String termsOfUseSuffix = termsOfUseUrl.contains("/" + currentLanguage + "/") ?
                "" : " (" + getString(R.string.english) + ")";

        // The format string takes four arguments in this order: privacy URL, its suffix, terms
        // URL, its suffix.
        final String linkifiedText =
                String.format(getString(R.string.i_read_and_agree_to_the_privacy_policy),
                        privacyPolicyUrl,
                        privacyPolicySuffix,
                        termsOfUseUrl,
                        termsOfUseSuffix);

        linkClickListener = new AgreementLinkListener(this);
        // Links in the label go to AgreementLinkListener, which opens the document dialog in text
        // mode.
        AppUtils.setTextWithClickableLinks(checkBox, linkifiedText, linkClickListener);

        // adjusts touches on the box area of the checkbox
        checkBox.setOnTouchListener(new CheckBoxTouchListener(checkBox));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // permissionRequestTime was set just before the prompt. For a fast denial, the dialog is
        // given completeTutorial as its follow-up action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
            && System.currentTimeMillis() - permissionRequestTime < 300) {
            // The request was denied almost immediately; ask the user to enable
            // access in the settings.
            AppUtils.showPermissionDeniedDialog(this, R.string.dialog_title_enable_permissions_for_dalnonia,
                    this::completeTutorial);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant turns organizing on before checkStorageAndImport runs again, so the second
            // pass takes the import branch when read access is also held.
            Preferences.setOrganizeScreenshots(getApplicationContext(), true);
            checkStorageAndImport();
        } else if (grantResults.length > 0) {
            // Denied after a prompt: finish without importing.
            completeTutorial();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        // A stored agreement sets agreed, so the next button works without ticking the box again.
        if (Preferences.isAgreedTermsAndPrivacy(this)) {
            agreed = true;
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_privacy_policy_and_terms_of_use);
        new StringBuilder("processOnAttach UserPreferences.hasUserAgreedToPrivacyAndTerms(getActivity()) = ")
                .append(Preferences.isAgreedTermsAndPrivacy(this));
        if (Preferences.isAgreedTermsAndPrivacy(this)) {
            checkBox.setChecked(true);
        }
        boolean isChecked = checkBox != null ? checkBox.isChecked() : false;
        Button nextButton = (Button) findViewById(R.id.next_step);
        new StringBuilder("nextButton = ").append(nextButton).append(" agreedToTermsAndPrivacy = ").append(isChecked);
        if (nextButton != null) {
            // The button's look follows the checkbox: the bordered drawable when checked and the
            // disabled border otherwise. The button stays clickable, and NextStepClickListener
            // checks agreed.
            nextButton.setBackground(androidx.appcompat.content.res.AppCompatResources
                    .getDrawable(this, isChecked ? R.drawable.simple_pref_button_border : R.drawable.simple_button_disabled_border));

            if (isChecked) {
                findViewById(R.id.finger_showing_to_click_on_checkbox).setVisibility(View.INVISIBLE);
                findViewById(R.id.finger_showing_to_click_on_checkbox).clearAnimation();
            } else {
                findViewById(R.id.finger_showing_to_click_on_checkbox).setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this,
                        R.anim.install_finger_pointing_agreement);
                findViewById(R.id.finger_showing_to_click_on_checkbox).setAnimation(animation);
            }

            // Set again on each resume; each call replaces the previous listener.
            nextButton.setOnClickListener(new NextStepClickListener(this));
        }

        // Logged on each resume, not only the first.
        analytics.logEvent("tutorial_begin", null);
        super.onResume();
    }

    /** Checking the box enables the next button and hides the pointing finger. */
    static final class CheckBoxClickListener implements View.OnClickListener {
        final DalnoniaInstallActivity activity;

        CheckBoxClickListener(DalnoniaInstallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The clicked view is the checkbox, so its new state goes into agreed before the
            // button and finger are updated.
            activity.agreed = ((CheckBox) v).isChecked();
            Button nextButton = (Button) activity.findViewById(R.id.next_step);
            if (nextButton != null) {
                nextButton.setBackground(androidx.appcompat.content.res.AppCompatResources
                        .getDrawable(activity, activity.agreed ? R.drawable.simple_pref_button_border : R.drawable.simple_button_disabled_border));
            }
            View finger = activity.findViewById(R.id.finger_showing_to_click_on_checkbox);
            if (finger != null) {
                // clearAnimation stops the finger animation. When the box is unchecked again, the
                // finger becomes visible without animation until the next onResume starts it
                // again.
                finger.clearAnimation();
                finger.setVisibility(activity.agreed ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** The next button goes on to the storage check and import once the user has agreed. */
    static final class NextStepClickListener implements View.OnClickListener {
        final DalnoniaInstallActivity activity;

        NextStepClickListener(DalnoniaInstallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Without agreement the tap is ignored.
            if (activity.agreed) {
                activity.checkStorageAndImport();
            }
        }
    }

    /** A link in the agreement text opens that legal document in a dialog. */
    static final class AgreementLinkListener implements AppUtils.LinkCallback {
        final DalnoniaInstallActivity activity;

        AgreementLinkListener(DalnoniaInstallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLinkClicked(String url) {
            // false selects the TextView mode; links inside that text open another dialog in
            // WebView mode.
            activity.showLegalDialog(url, false);
        }
    }

    /** Close button of the legal dialog. */
    static final class CancelImportListener implements DialogInterface.OnClickListener {
        final PageLoader fetcher;

        CancelImportListener(PageLoader fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelFetcherOnDismiss(fetcher, dialog);
        }
    }

    /** Back or an outside tap on the legal dialog. */
    static final class CancelDialogListener implements DialogInterface.OnCancelListener {
        final PageLoader fetcher;

        CancelDialogListener(PageLoader fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelFetcher(fetcher);
        }
    }

    /**
     * On the UI thread when the document download starts: shows the loading text, unless a newer
     * dialog has replaced the listener.
     */
    final class ImportStartRunnable implements Runnable {
        final PageLoader.LoadListener listener;
        final TextView textView;
        final WebView webView;

        ImportStartRunnable(PageLoader.LoadListener listener, TextView textView, WebView webView) {
            this.listener = listener;
            this.textView = textView;
            this.webView = webView;
        }

        @Override
        public void run() {
            // The listener is stale when a later showLegalDialog call has replaced
            // documentListener, because its views belong to an older dialog.
            if (listener != documentListener) {
                return;
            }
            // The loading string is shown as HTML in both modes: through Html.fromHtml for text,
            // or as page data for the WebView.
            String loading = getResources().getString(R.string.loading_web_page);
            if (textView != null) {
                textView.setText(Html.fromHtml(loading));
            } else if (webView != null) {
                // The base URL is null because the content is a local string.
                webView.loadDataWithBaseURL(null, loading, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * On the UI thread when the download ends: hides the progress bar and shows the document, or
     * the error text; links in a text document open in a web view dialog.
     */
    final class ImportResultRunnable implements Runnable {
        final PageLoader.LoadListener listener;
        final ProgressBar progressBar;
        final boolean success;
        final byte[] document;
        final TextView textView;
        final WebView webView;
        final String url;

        ImportResultRunnable(PageLoader.LoadListener listener, ProgressBar progressBar, boolean success,
                             byte[] document, TextView textView, WebView webView, String url) {
            this.listener = listener;
            this.progressBar = progressBar;
            this.success = success;
            this.document = document;
            this.textView = textView;
            this.webView = webView;
            this.url = url;
        }

        @Override
        public void run() {
            // Same staleness check as at start, so a late result cannot overwrite a newer dialog.
            if (listener != documentListener) {
                return;
            }
            // Hides the spinner for both success and failure.
            AppUtils.setVisibilitySafe(progressBar, View.INVISIBLE);
            // A success with a null body is shown as the error text.
            if (success && document != null) {
                String content;
                try {
                    // UTF-8 is a charset the platform must support, so the catch only leaves the
                    // views as they are.
                    content = new String(document, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                if (textView != null) {
                    // Links in text mode open another dialog in WebView mode, and that call
                    // replaces documentListener.
                    AppUtils.setTextWithClickableLinks(textView, content, link -> showLegalDialog(link, true));
                } else if (webView != null) {
                    // Passing url as the base URL lets relative links and resources in the page
                    // resolve against the document's address.
                    webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
                }
            } else {
                String error = getResources().getString(R.string.error_while_loading_page);
                if (textView != null) {
                    textView.setText(Html.fromHtml(error));
                } else if (webView != null) {
                    webView.loadDataWithBaseURL(null, error, "text/html", "utf-8", null);
                }
            }
        }
    }
}
