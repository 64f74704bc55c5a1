// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): GetTokenResult, an ID token
// and its claims.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims == null ? new HashMap<>() : new HashMap<>(claims);
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return Collections.unmodifiableMap(claims);
    }

    /** The "exp" claim in seconds, 0 when absent. */
    public long getExpirationTimestamp() {
        Object exp = claims.get("exp");
        return exp instanceof Number ? ((Number) exp).longValue() : 0L;
    }

    public String getSignInProvider() {
        Object firebase = claims.get("firebase");
        if (firebase instanceof Map) {
            Object provider = ((Map<?, ?>) firebase).get("sign_in_provider");
            return provider == null ? null : provider.toString();
        }
        return null;
    }
}
