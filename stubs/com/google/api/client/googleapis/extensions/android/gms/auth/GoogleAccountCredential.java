// Stand-in for google-api-client-android (com.google.api-client:google-api-client-android, not on the
// class path because it drags Play services): GoogleAccountCredential, the HttpRequestInitializer that
// puts "Authorization: Bearer <token>" on each request, with the token from GoogleAuthUtil (a stand-in:
// only accounts a test registered have a token). On a first 401 the token is cleared and the request
// retried, as in the library.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Sleeper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class GoogleAccountCredential implements HttpRequestInitializer {
    final Context context;
    final String scope;
    private String accountName;
    private Account selectedAccount;
    private Sleeper sleeper = Sleeper.DEFAULT;
    private BackOff backOff;

    public GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        Iterator<String> it = scopes == null ? null : scopes.iterator();
        if (it == null || !it.hasNext()) throw new IllegalArgumentException();
        return new GoogleAccountCredential(context, "oauth2: " + Joiner.on(' ').join(scopes));
    }

    public static GoogleAccountCredential usingAudience(Context context, String audience) {
        if (audience == null || audience.length() == 0) throw new IllegalArgumentException();
        return new GoogleAccountCredential(context, "audience:" + audience);
    }

    /** Selects the device's Google account with this name, or none when there is no such account. */
    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        Account account = null;
        if (accountName != null) {
            for (Account candidate : getAllAccounts()) {
                if (accountName.equals(candidate.name)) {
                    account = candidate;
                    break;
                }
            }
        }
        selectedAccount = account;
        this.accountName = account == null ? null : accountName;
        return this;
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        this.accountName = selectedAccount == null ? null : selectedAccount.name;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        RequestHandler handler = new RequestHandler();
        request.setInterceptor(handler);
        request.setUnsuccessfulResponseHandler(handler);
    }

    public final Context getContext() {
        return context;
    }

    public final String getScope() {
        return scope;
    }

    public final Account[] getAllAccounts() {
        return AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    }

    public final Account getSelectedAccount() {
        return selectedAccount;
    }

    public final String getSelectedAccountName() {
        return accountName;
    }

    public BackOff getBackOff() {
        return backOff;
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    public final Sleeper getSleeper() {
        return sleeper;
    }

    public final GoogleAccountCredential setSleeper(Sleeper sleeper) {
        if (sleeper == null) throw new NullPointerException();
        this.sleeper = sleeper;
        return this;
    }

    public final Intent newChooseAccountIntent() {
        return AccountPicker.newChooseAccountIntent(selectedAccount, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, true, null, null, null, null);
    }

    /** Retries I/O failures with the back-off when one is set. */
    public String getToken() throws IOException, GoogleAuthException {
        if (backOff != null) backOff.reset();
        while (true) {
            try {
                return GoogleAuthUtil.getToken(context, accountName, scope);
            } catch (IOException e) {
                try {
                    if (backOff == null || !BackOffUtils.next(sleeper, backOff)) throw e;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    class RequestHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        boolean received401;
        String token;

        @Override
        public void intercept(HttpRequest request) throws IOException {
            try {
                token = getToken();
                request.getHeaders().setAuthorization("Bearer " + token);
            } catch (UserRecoverableAuthException e) {
                throw new UserRecoverableAuthIOException(e);
            } catch (GoogleAuthException e) {
                throw new GoogleAuthIOException(e);
            }
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            try {
                if (response.getStatusCode() == 401 && !received401) {
                    received401 = true;
                    GoogleAuthUtil.clearToken(context, token);
                    return true;
                }
            } catch (GoogleAuthException e) {
                throw new GoogleAuthIOException(e);
            }
            return false;
        }
    }
}
