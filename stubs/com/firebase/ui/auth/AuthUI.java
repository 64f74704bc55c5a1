// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): AuthUI, its IdpConfig builders and the
// sign-in intent builder. The intent starts the stand-in KickoffActivity, which has no sign-in UI.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class AuthUI {
    public static final String EMAIL_PROVIDER = "password";
    public static final String GOOGLE_PROVIDER = "google.com";
    public static final String ANONYMOUS_PROVIDER = "anonymous";

    /** Extras of the stand-in sign-in intent. */
    static final String EXTRA_PROVIDER_IDS = "extra_provider_ids";
    static final String EXTRA_ENABLE_CREDENTIALS = "extra_enable_credentials";
    static final String EXTRA_ENABLE_HINTS = "extra_enable_hints";

    private static final Map<FirebaseApp, AuthUI> INSTANCES = new IdentityHashMap<>();

    private final FirebaseApp app;

    private AuthUI(FirebaseApp app) {
        this.app = app;
    }

    public static AuthUI getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static AuthUI getInstance(String appName) {
        return getInstance(FirebaseApp.getInstance(appName));
    }

    public static AuthUI getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            AuthUI authUi = INSTANCES.get(app);
            if (authUi == null) {
                authUi = new AuthUI(app);
                INSTANCES.put(app, authUi);
            }
            return authUi;
        }
    }

    public FirebaseApp getApp() {
        return app;
    }

    public FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance(app);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The context is ignored and only FirebaseAuth is signed out, and the task returned is already
     * complete; FirebaseUI's signOut also signs out of the identity providers and Smart Lock, and
     * completes asynchronously.
     */
    public Task<Void> signOut(Context context) {
        getAuth().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        private final String providerId;
        private final Bundle params;

        private IdpConfig(String providerId, Bundle params) {
            this.providerId = providerId;
            this.params = new Bundle(params);
        }

        public String getProviderId() {
            return providerId;
        }

        public Bundle getParams() {
            return new Bundle(params);
        }

        @Override
        public String toString() {
            return "IdpConfig{mProviderId='" + providerId + "', mParams=" + params + '}';
        }

        public static class Builder {
            private final String providerId;
            private final Bundle params = new Bundle();

            protected Builder(String providerId) {
                this.providerId = providerId;
            }

            protected final Bundle getParams() {
                return params;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId, params);
            }
        }

        public static final class EmailBuilder extends Builder {
            public EmailBuilder() {
                super(EMAIL_PROVIDER);
            }
        }

        public static final class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super(GOOGLE_PROVIDER);
            }

            public GoogleBuilder setScopes(List<String> scopes) {
                getParams().putStringArrayList("extra_google_scopes", new ArrayList<>(scopes));
                return this;
            }
        }
    }

    public abstract class AuthIntentBuilder<T extends AuthIntentBuilder> {
        final List<IdpConfig> providers = new ArrayList<>();
        boolean enableCredentials = true;
        boolean enableHints = true;

        private AuthIntentBuilder() {
        }

        @SuppressWarnings("unchecked")
        public T setAvailableProviders(List<IdpConfig> idpConfigs) {
            if (idpConfigs == null) throw new NullPointerException("idpConfigs cannot be null");
            if (idpConfigs.size() == 1 && ANONYMOUS_PROVIDER.equals(idpConfigs.get(0).getProviderId())) {
                throw new IllegalStateException("Sign in as guest cannot be the only sign in method. "
                        + "In this case, sign the user in anonymously your self; no UI is needed.");
            }
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                for (IdpConfig existing : providers) {
                    if (existing.getProviderId().equals(config.getProviderId())) {
                        throw new IllegalArgumentException("Each provider can only be set once. "
                                + config.getProviderId() + " was set twice.");
                    }
                }
                providers.add(config);
            }
            return (T) this;
        }

        public T setIsSmartLockEnabled(boolean enabled) {
            return setIsSmartLockEnabled(enabled, enabled);
        }

        @SuppressWarnings("unchecked")
        public T setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            this.enableCredentials = enableCredentials;
            this.enableHints = enableHints;
            return (T) this;
        }

        public Intent build() {
            if (providers.isEmpty()) providers.add(new IdpConfig.EmailBuilder().build());
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) ids.add(config.getProviderId());
            // Only the provider ids and the two Smart Lock flags go into the intent, so IdpConfig
            // params such as Google scopes are dropped, whereas FirebaseUI passes the full
            // provider configs to its sign-in flow.
            Intent intent = new Intent(app.getApplicationContext(), KickoffActivity.class);
            intent.putStringArrayListExtra(EXTRA_PROVIDER_IDS, ids);
            intent.putExtra(EXTRA_ENABLE_CREDENTIALS, enableCredentials);
            intent.putExtra(EXTRA_ENABLE_HINTS, enableHints);
            return intent;
        }
    }

    public final class SignInIntentBuilder extends AuthIntentBuilder<SignInIntentBuilder> {
        private SignInIntentBuilder() {
        }
    }
}
