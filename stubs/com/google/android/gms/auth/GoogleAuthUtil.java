// Stand-in for Play services auth (com.google.android.gms:play-services-auth, not served here):
// GoogleAuthUtil. The real one gets OAuth tokens from the device's Play services app (sign-in); there is
// neither that app nor a Google account server: an OAuth token exists only for an account a test registered
// with the static setTokenForTesting; for any other account getToken fails with
// GoogleAuthException("BadUsername"), as for an account that is not on the device. clearToken forgets a
// token. The real GoogleAccountCredential (google-api-client-android) calls it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /** Test hook (not in the library): the token getToken returns for this account name; null removes it. */
    public static void setTokenForTesting(String accountName, String token) {
        if (token == null) TOKENS.remove(accountName);
        else TOKENS.put(accountName, token);
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This stub has no main-thread check, though the library throws IllegalStateException when
        // getToken is called on the main thread.
        if (context == null) throw new NullPointerException("Context must not be null");
        if (account == null) throw new NullPointerException("Account cannot be null");
        if (scope == null || scope.isEmpty()) throw new IllegalArgumentException("Scope cannot be empty or null.");
        String token = TOKENS.get(account.name);
        if (token == null) throw new GoogleAuthException("BadUsername");
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        if (token == null) return;
        TOKENS.values().remove(token);
    }
}
