// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): AdRequest and its Builder
// (network extras per adapter class, keywords, content URL).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISSING = 8;
    public static final int MAX_CONTENT_URL_LENGTH = 512;
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private final Map<String, Bundle> networkExtras;
    private final Set<String> keywords;
    private final String contentUrl;

    private AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
        keywords = new LinkedHashSet<>(builder.keywords);
        contentUrl = builder.contentUrl;
    }

    public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass) {
        return networkExtras.get(adapterClass.getName());
    }

    public Set<String> getKeywords() {
        return Collections.unmodifiableSet(keywords);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static class Builder {
        private final Map<String, Bundle> networkExtras = new HashMap<>();
        private final Set<String> keywords = new LinkedHashSet<>();
        private String contentUrl;

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            if (contentUrl == null) throw new NullPointerException("Content URL must be non-null.");
            if (contentUrl.trim().isEmpty()) throw new IllegalArgumentException("Content URL must be non-empty.");
            if (contentUrl.length() > MAX_CONTENT_URL_LENGTH) {
                throw new IllegalArgumentException(String.format("Content URL must not exceed %d in length.  Provided length was %d.",
                        MAX_CONTENT_URL_LENGTH, contentUrl.length()));
            }
            this.contentUrl = contentUrl;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
