/*
 * Screen where the user chooses how to handle backups. onCreate inflates the layout and prepares a
 * non-cancelable spinner progress dialog. It also configures a confirmation dialog builder whose
 * positive button is built with this activity, and attaches a listener, also given this activity,
 * to the no-backup button. onStop dismisses the progress dialog and clears the field, so any later
 * use of it must check for null.
 */
package com.dalnonia.dalnonia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BackupSelectionActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;

    AlertDialog.Builder alertBuilder = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.fragment_backup_selection);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.connecting_dots));
        this.progressDialog.setTitle(getString(R.string.almost_done));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses and outside touches cannot close this dialog, so only an explicit dismiss
        // call, such as the one in onStop, removes it.
        this.progressDialog.setCancelable(false);

        // Confirmation asked when the user chooses to continue without a backup
        this.alertBuilder = new AlertDialog.Builder(BackupSelectionActivity.this);
        // The builder is only configured here and no dialog is created from it; the negative
        // button uses a shared listener rather than one bound to this activity.
        this.alertBuilder
                .setMessage(R.string.dialog_msg_confirm_no_backup_intended)
                .setPositiveButton(R.string.dialog_positive_button_use_without_backup, new UseWithoutBackupListener(this))
                .setNegativeButton(R.string.dialog_negative_button_go_back_and_config_backup, DialogButtonListeners.goBackListener);

        findViewById(R.id.button_no_backup).setOnClickListener(new NoBackupClickListener(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        new StringBuilder("------ onNewIntent intent = ").append(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        new StringBuilder("------ onResume intent = ").append(getIntent());
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check lets onStop run more than once: the first stop dismisses and clears the
        // dialog, and later stops skip it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


}
