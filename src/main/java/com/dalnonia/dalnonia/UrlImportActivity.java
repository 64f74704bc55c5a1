/*
 * Logs an analytics click and forwards the shared text unchanged to URLToDalnoniaService, then
 * finishes; an older install is also sent to onboarding first.
 */
package com.dalnonia.dalnonia;

import android.content.Intent;
import android.os.Bundle;

import app.overlay.Analytics;
import app.overlay.BaseScreenActivity;

/**
 * Takes text shared with ACTION_SEND as text/plain, hands it to URLToDalnoniaService and finishes
 * without showing a screen.
 */
public class UrlImportActivity extends BaseScreenActivity {
    public static final String TAG = UrlImportActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Older installs are routed to onboarding with reason 0 before the share is handled.
        if (OnBoardingActivity.isOlderInstall(this)) {
            OnBoardingActivity.startWithReason(this, 0);
            finish();
        }

        final Intent intent = getIntent();
        if (intent != null) {
            final String action   = intent.getAction();
            final String dataType = intent.getType();

            // Any other action, a missing type, a type other than exactly text/plain, or a missing
            // EXTRA_TEXT falls straight through to finish().
            if (Intent.ACTION_SEND.equals(action) && (dataType != null)) {
                if (dataType.equals("text/plain")) {
                    if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                        Analytics.logAnalyticsClick(getApplicationContext(), "url_import");
                        final String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // The text is passed as is, with no check that it is a URL; the
                        // application context is used because this activity finishes at once.
                        URLToDalnoniaService.submitUrl(getApplicationContext(), url);
                    }
                }
            }
        }

        finish();
    }

    @Override
    public String getScreenName() {
        return "UrlImport";
    }
}
