// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfigInfo.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    /** Time of the last successful fetch, or -1 when no fetch succeeded yet. */
    long getFetchTimeMillis();

    /** One of FirebaseRemoteConfig.LAST_FETCH_STATUS_*. */
    int getLastFetchStatus();

    FirebaseRemoteConfigSettings getConfigSettings();
}
