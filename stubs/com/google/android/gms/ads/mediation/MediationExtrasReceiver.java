// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): MediationExtrasReceiver, the
// marker type of adapters that take network extras.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
