// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): LoadAdError, the reason an ad
// request failed.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }
}
