// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): MobileAds, holding the global
// RequestConfiguration. initialize has no SDK to start (it only checks its argument).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
