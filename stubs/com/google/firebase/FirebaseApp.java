// Stand-in for Firebase common (com.google.firebase:firebase-common): FirebaseApp. Kept because the real
// one builds the default app only from the project's Firebase values (google_app_id, google_api_key,
// project_id), which the app does not have; without them it makes no app and getInstance() throws. So
// firebase-common is not on the class path (FirebaseException comes from play-services-basement). The
// default app is created by initializeApp(Context), which the stand-in FirebaseInitProvider calls at process
// start as the library's provider does; no FirebaseOptions are read.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Object LOCK = new Object();
    private static final Map<String, FirebaseApp> INSTANCES = new LinkedHashMap<>();

    private final Context applicationContext;
    private final String name;

    private FirebaseApp(Context applicationContext, String name) {
        this.applicationContext = applicationContext;
        this.name = name;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultApp() {
        return DEFAULT_APP_NAME.equals(name);
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (LOCK) {
            return new ArrayList<>(INSTANCES.values());
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(name == null ? null : name.trim());
            if (app == null) {
                throw new IllegalStateException(String.format(
                        "FirebaseApp with name %s doesn't exist. Available app names: %s", name, INSTANCES.keySet()));
            }
            return app;
        }
    }

    /** Returns the default app, creating it on the first call. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(DEFAULT_APP_NAME);
            if (app == null) {
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                app = new FirebaseApp(appContext, DEFAULT_APP_NAME);
                INSTANCES.put(DEFAULT_APP_NAME, app);
            }
            return app;
        }
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + name + "}";
    }
}
