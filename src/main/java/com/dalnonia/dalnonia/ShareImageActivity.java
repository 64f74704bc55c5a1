/*
 * Exports a stored screenshot, picked by a row id from the launch intent's "b" bundle, and opens
 * the system share chooser for it. The export runs through ScreenshotHelper with a ShareCallback
 * that holds the activity weakly and moves progress, stop and completion to the UI thread. Once
 * the chooser has been started, shareStarted makes the next onResume, when the user returns, close
 * the activity.
 */
package com.dalnonia.dalnonia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.ScreenshotHelper;

import androidx.core.app.ShareCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareImageActivity extends BaseScreenActivity  {
    public static final String TAG = ShareImageActivity.class.getSimpleName();

    /**
     * Reset in onCreate and set only when the chooser is launched; onResume uses it to tell a
     * first resume from a return after sharing.
     */
    public boolean shareStarted = false;

    /**
     * Passed to the export and reset before each export starts.
     */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    public static final class ShareCallback extends ScreenshotHelper.ExportTarget {
        /**
         * Weak so a running export never keeps a closed activity alive; once it is gone the
         * callbacks drop their updates.
         */
        public final WeakReference<ShareImageActivity> activityRef;

        public ShareCallback(ShareImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(int totalProgress) {
            ShareImageActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> postProgress(activity, totalProgress));
            }
        }

        /**
         * Called when the export stopped without a result.
         */
        @Override
        public void onStart() {
            ShareImageActivity activity = activityRef.get();
            if (activity != null) {
                // An export that stops without a result just closes the screen.
                activity.runOnUiThread(() -> postFinish(activity));
            }
        }

        /**
         * Called when the exported file is ready.
         */
        @Override
        public void onFinish() {
            final ShareImageActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> postShareReady(activity, getUri(), getMimeType()));
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ShareImageActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animations make the screen appear without a transition.
        overridePendingTransition(0, 0);
        shareStarted = false;

        setContentView(R.layout.share_image_activity_layout);

        // Without the bundle there is nothing to export, so the activity closes at once. A bundle
        // that lacks rowSelId yields 0 from getLong.
        Bundle bundle = getIntent().getBundleExtra("b");
        if (bundle != null) {
            final long rowId = bundle.getLong("rowSelId");

            cancelFlag.set(false);
            ScreenshotHelper.exportStoredScreenshot(this, rowId, new ShareCallback(this), cancelFlag);
        }
        else {
            finish();
        }
    }

    public static void postProgress(final ShareImageActivity activity, int totalProgress) {
        activity.runOnUiThread(() -> {
            ProgressBar pb = activity.findViewById(R.id.progress_bar);
            pb.setProgress(totalProgress);
        });
    }

    public static void postFinish(final ShareImageActivity activity) {
        activity.runOnUiThread(activity::finish);
    }

    public static void postShareReady(final ShareImageActivity activity, final Uri uri, final String mime) {
        activity.runOnUiThread(() -> {
            ProgressBar pb = activity.findViewById(R.id.progress_bar);
            // The bar is filled to 100 because the final progress callback may not have reached
            // the full value.
            pb.setProgress(100);
            activity.shareImage(uri, mime);
        });
    }

    public final void shareImage(final Uri uri, final String mime) {
        shareStarted = true;

        // Hides the progress UI so only the chooser is seen from here on.
        findViewById(R.id.main_wrapper).setVisibility(View.GONE);

        final ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
        builder.addStream(uri);

        final Intent chooserIntent = builder.getIntent();
        chooserIntent.setData(uri);
        chooserIntent.setType(mime);

        try {
            Intent shareIntent = Intent.createChooser(chooserIntent, getString(R.string.share_text_image));
            // NEW_TASK starts the chooser as its own task, and the read grant lets the chosen app
            // open the content URI.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        }
        catch (Exception e) {
            // shareStarted is already true here, so the activity still closes on its next resume.
            CrashLogger.logException(e, TAG, "shareSingleImage", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate; the flag is still false then, so the activity
        // stays open during the export.
        if (shareStarted) {
            finish();
        }
    }
}
