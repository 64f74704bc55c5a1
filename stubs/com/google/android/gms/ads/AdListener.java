// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, 19.x API): AdListener. Every
// callback is a no-op; subclasses override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    /** @deprecated use onAdFailedToLoad(LoadAdError); both are called. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
