// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfigSettings and
// its Builder (fetch timeout, default 60 s; minimum fetch interval, default 12 h).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    /**
     * Kept and copied by toBuilder, but FirebaseRemoteConfig in this stub never reads it, as no
     * fetch goes over a network that could time out.
     */
    private final long fetchTimeoutInSeconds;
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return fetchTimeoutInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.setFetchTimeoutInSeconds(fetchTimeoutInSeconds);
        builder.setMinimumFetchIntervalInSeconds(minimumFetchIntervalInSeconds);
        return builder;
    }

    public static class Builder {
        private long fetchTimeoutInSeconds = FirebaseRemoteConfig.DEFAULT_FETCH_TIMEOUT_IN_SECONDS;
        private long minimumFetchIntervalInSeconds = FirebaseRemoteConfig.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        public Builder() {
        }

        public Builder setFetchTimeoutInSeconds(long duration) throws IllegalArgumentException {
            if (duration < 0L) {
                throw new IllegalArgumentException(String.format(
                        "Fetch connection timeout has to be a non-negative number. %d is an invalid argument", duration));
            }
            fetchTimeoutInSeconds = duration;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            if (duration < 0L) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. "
                        + duration + " is an invalid argument");
            }
            minimumFetchIntervalInSeconds = duration;
            return this;
        }

        public long getFetchTimeoutInSeconds() {
            return fetchTimeoutInSeconds;
        }

        public long getMinimumFetchIntervalInSeconds() {
            return minimumFetchIntervalInSeconds;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
