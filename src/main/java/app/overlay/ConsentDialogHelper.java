package app.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ConsentDialogHelper {
    public Dialog dialog = null;
    public WeakReference<Activity> activityRef = null;

    /**
     * Each early path calls callback right away. Only the remote consent path may defer it.
     */
    public void checkConsent(final Context context, final boolean silent, final Runnable trickleConsent, final Runnable callback, Activity activity) {
        if (activity == null)
            return;

        // If we have removed ads, no more questions
        if (BillingHelper.isRemovalPending(context)) {
            AppUtils.runIfNotNull(callback); // Immediately calls the continuation method
            return;
        }

        // Check the stored GDPR status
        int gdprStatus = Preferences.getGdprStatus(context);
        // Status 1 is stored and treated as needing no consent prompt.
        if (gdprStatus == 1) {
            AppUtils.runIfNotNull(callback); // Immediately calls the continuation method
            return;
        }

        // Test if we're in the EEA
        if (!AppUtils.isUnlistedCountry(context)) {
            // Countries that isUnlistedCountry rejects are stored as status 1 so later calls
            // return early. Unlike other paths, callback is run here without a null check.
            Preferences.setGdprStatus(context, 1);
            callback.run(); // Immediately calls the continuation method
            return;
        }

        // The activity reference is stored before the remote check, so it is set even when the
        // dialog is disabled.
        activityRef = new WeakReference<>(activity);

        // Test if showing the dialog is disabled remotely
        if (RemoteConfigManager.isDsatGdpr()) {
            callback.run(); // Immediately calls the continuation method
            return;
        }

        // Ask for consent
        Analytics.logAdsNoContext("askconsent");
        requestConsentUpdate(context, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                Analytics.logAdsNoContext("consentst:" + consentStatus);
                // In silent mode, or when the status is unknown, the form is shown and
                // trickleConsent runs first unless the status is already 1. A known status is only
                // stored, and then callback runs.
                if (silent || (consentStatus == ConsentStatus.UNKNOWN)) {
                    if (Preferences.getGdprStatus(context) != 1)
                        AppUtils.runIfNotNull(trickleConsent);

                    showConsentForm(ConsentDialogHelper.this, context, callback, true);
                } else {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                        Preferences.setGdprStatus(context, 4);
                    else if (consentStatus == ConsentStatus.PERSONALIZED)
                        Preferences.setGdprStatus(context, 3);
                    AppUtils.runIfNotNull(callback);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // An error containing the remote EEA message is stored as status 1; callback runs
                // for every error.
                if (errorDescription.contains(RemoteConfigManager.getConsentEeaMessage())) {
                    Preferences.setGdprStatus(context, 1);
                }
                AppUtils.runIfNotNull(callback);
            }
        });
    }

    public static final class ConsentFormHolder {
        public ConsentForm form;

        private ConsentFormHolder() {
            form = null;
        }
    }

    public static void showConsentForm(final ConsentDialogHelper helper, final Context context, final Runnable cb, boolean allowReopenAfterClose) {
        URL privacyUrl = null;
        try {
            String url = context.getResources().getString(R.string.url_privacy_policy);
            // A trailing ".gz" is cut at its first occurrence before the URL is parsed; a bad URL
            // leaves privacyUrl null.
            if (url.endsWith(".gz"))
                url = url.substring(0, url.indexOf(".gz"));
            privacyUrl = new URL(url);
        } catch(MalformedURLException e) {
            CrashLogger.logException(e, "ro", "askForConsent", null);
            privacyUrl = null;
        }
        try {
            final ConsentFormHolder form = new ConsentFormHolder();
            final ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl)
                    .withListener(new ConsentFormHandler(helper, context, allowReopenAfterClose, form, cb))
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption();
            // The ad-free option is offered only while no ads removal is pending.
            if (!BillingHelper.isRemovalPending(context))
                builder.withAdFreeOption();

            final ConsentForm consentForm = builder.build();
            form.form = consentForm;

            // The form reports a load already in progress or a form already loaded through the
            // listener.
            consentForm.load();
        } catch (Exception e) {
            CrashLogger.logException(e, "ro", "askForConsent", null);
        }
    }

    public static void requestConsentUpdate(final Context context, final ConsentInfoUpdateListener listener) {
        final ConsentInformation information = ConsentInformation.getInstance(context);
        final String[] publisherIds = {"pub-0000000000000000"};
        information.requestConsentInfoUpdate(publisherIds, listener);
    }
}
