/*
 * Handles a multiple-item image share. On resume it reads the shared URI list and marks an import
 * as pending. It then registers itself with ImageImporter as a listener. The next finish callback
 * with a pending list starts importing those URIs, and the finish after that opens the saved list
 * and closes this activity. Progress callbacks drive a percentage progress bar, and the cancel
 * button gets an ImportCancelClickListener.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.overlay.Analytics;
import app.overlay.ImageImporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HandleIncomeMultipleActivity extends Activity implements ImageImporter.ImportListener {
    /**
     * Stays null until an import is started, so later resumes do not register again.
     */
    AsyncTask importTask = null;
    private boolean importPending = false;
    private ArrayList<Uri> pendingUris = null;
    private FirebaseAnalytics analytics;

    @Override
    public final void onImportStarted(int total) {
    }


    @Override
    public final void onImportProgress(int imported, int total) {
        ((ProgressBar)findViewById(R.id.importing_progress_bar)).setProgress(total ==0? 100 : Math.round(100f*(float) imported /total));
    }

    @Override
    public final void onImportFinished(int total, int newimported) {
        // importPending is cleared before starting, so the finish callback of the import started
        // here goes to the else branch.
        if (importPending && pendingUris != null) {
            importPending = false;
            // The listener is held through a WeakReference, so the importer does not keep this
            // activity from being collected.
            importTask = ImageImporter.startImport(this, pendingUris, new WeakReference<ImageImporter.ImportListener>(this));
        }else {
            new StringBuilder("onFinishedImporting total = ").append(total).append(" newImported = ").append(newimported);

            ProcessImageActivity.launchSavedList(this);
            finish();
        }
    }

    @Override
    public final void onImportSkipped(int total, int skipped) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.image_importing);
        importPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; the listener is registered again only until the import has started.
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                && getIntent().getType() != null){
            if (getIntent().getType().startsWith("image/")) {
                Analytics.logSelectContent(this, getString(R.string.analytics_open), getString(R.string.analytics_handle_send_multiple), getString(R.string.analytics_content_image));
                Intent intent = getIntent();
                Bundle bundle = null;
                new StringBuilder("intent.getExtras() = ").append(intent.getExtras());

                if ((bundle = intent.getExtras()) != null) {
                    for (String key : bundle.keySet()) {
                    }
                    if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                        // The list may be missing, in which case nothing is registered.
                        pendingUris = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                        if (pendingUris != null && importTask == null) {
                            importPending = true;
                            getApplicationContext();
                            ImageImporter.registerListener(new WeakReference<ImageImporter.ImportListener>(this));
                        }
                    }
                }
            }
        }
        // Set on every resume, whether or not the intent held a shared image list.
        findViewById(R.id.importing_cancel_button).setOnClickListener(new ImportCancelClickListener(this));
    }
}
