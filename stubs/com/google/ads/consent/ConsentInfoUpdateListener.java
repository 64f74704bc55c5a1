// Stand-in for the Google Mobile Ads consent SDK (com.google.android.ads.consent:consent-library):
// ConsentInfoUpdateListener.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
