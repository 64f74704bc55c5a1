// Stand-in for the Google Mobile Ads consent SDK (com.google.android.ads.consent:consent-library):
// ConsentForm and its Builder. The form never loads: the SDK's form only shows to users in the EEA and
// the stand-in answers as for a user outside it, so load() reports onConsentFormError on the main thread
// and show() reports that the form is not ready, as the SDK does for a form that is not loaded.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    private final Context context;
    private final ConsentFormListener listener;
    private final URL appPrivacyPolicyURL;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;
    private LoadState loadState = LoadState.NOT_READY;

    /**
     * The privacy-policy URL and the three ad options are stored but never read, since no form
     * page is rendered, whereas the SDK builds the form it loads from them.
     */
    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        this.appPrivacyPolicyURL = builder.appPrivacyPolicyURL;
        this.personalizedAdsOption = builder.personalizedAdsOption;
        this.nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        this.adFreeOption = builder.adFreeOption;
    }

    public synchronized void load() {
        if (loadState == LoadState.LOADING) {
            listener.onConsentFormError("Cannot simultaneously load multiple consent forms.");
            return;
        }
        if (loadState == LoadState.LOADED) {
            listener.onConsentFormLoaded();
            return;
        }
        loadState = LoadState.LOADING;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (ConsentForm.this) {
                loadState = LoadState.NOT_READY;
            }
            listener.onConsentFormError("Error: request is not in EEA or unknown.");
        });
    }

    public void show() {
        if (loadState != LoadState.LOADED) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        if (ConsentInformation.getInstance(context).isTaggedForUnderAgeOfConsent()) {
            listener.onConsentFormError("Error: tagged for under age of consent");
        }
    }

    /**
     * This always returns false because no dialog is ever shown here, whereas the SDK reports
     * whether its form dialog is on screen.
     */
    public boolean isShowing() {
        return false;
    }

    public static class Builder {
        private final Context context;
        private final URL appPrivacyPolicyURL;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL appPrivacyPolicyURL) {
            this.context = context;
            this.appPrivacyPolicyURL = appPrivacyPolicyURL;
            if (appPrivacyPolicyURL == null) {
                throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
            }
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
