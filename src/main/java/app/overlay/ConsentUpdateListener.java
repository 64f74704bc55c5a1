/*
 * Handles the outcome of a consent info request: on failure it may store status 1 and then runs
 * onConsent; on success it shows the consent form through ConsentDialogHelper and picks a runnable
 * once the form's callback fires.
 */
package app.overlay;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent update callbacks: onFailedToUpdateConsentInfo is the failure case and onConsentInfoUpdated
 * the success case.
 */
public class ConsentUpdateListener implements ConsentInfoUpdateListener {

    final public ConsentDialogHelper owner;
    final public Context context;
    final public Runnable onConsent;
    final public Runnable onNoConsent;

    public ConsentUpdateListener(ConsentDialogHelper owner, Context context, Runnable onConsent, Runnable onNoConsent) {
        this.owner = owner;
        this.context = context;
        this.onConsent = onConsent;
        this.onNoConsent = onNoConsent;
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // errorDescription must be non-null; only a match with
        // RemoteConfigManager.getConsentEeaMessage() stores status 1.
        if (errorDescription.contains(RemoteConfigManager.getConsentEeaMessage())) {
            Preferences.setGdprStatus(context, 1);
        }
        AppUtils.runIfNotNull(onConsent);
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {

        ConsentDialogHelper.showConsentForm(owner, context, () -> {
            // The choice uses the status stored in Preferences when the callback runs, not the
            // consentStatus argument.
            if (Preferences.getGdprStatus(context) == 1) {
                AppUtils.runIfNotNull(onConsent);
            } else {
                AppUtils.runIfNotNull(onNoConsent);
            }
        }, false);
    }
}
