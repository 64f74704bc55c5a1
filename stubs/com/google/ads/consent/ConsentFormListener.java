// Stand-in for the Google Mobile Ads consent SDK (com.google.android.ads.consent:consent-library):
// ConsentFormListener. Every callback is a no-op; subclasses override what they need.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public ConsentFormListener() {
    }

    public void onConsentFormLoaded() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
