// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): AdMobAdapter, used only as the
// key of the AdMob network extras bundle (for example "npa" = "1" for non-personalized ads).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
    public AdMobAdapter() {
    }
}
