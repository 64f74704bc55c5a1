// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): FirebaseCrashlytics.
// Nothing is uploaded: log lines, non-fatal exceptions and custom keys are kept in memory in the static
// LOG_LINES, RECORDED_EXCEPTIONS and CUSTOM_KEYS so tests can read them. As in the library, they are
// recorded whether or not collection is enabled (the flag only governs sending), and a null exception is
// ignored with a warning.
package com.google.firebase.crashlytics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    /** Log lines, each prefixed with the milliseconds since this instance was created, oldest first. */
    public static final List<String> LOG_LINES = Collections.synchronizedList(new ArrayList<>());
    /** Non-fatal exceptions passed to recordException, oldest first. */
    public static final List<Throwable> RECORDED_EXCEPTIONS = Collections.synchronizedList(new ArrayList<>());
    /** Custom keys; a later value for the same key replaces the earlier one. */
    public static final Map<String, String> CUSTOM_KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final String TAG = "FirebaseCrashlytics";
    private static volatile FirebaseCrashlytics instance;

    private final long startTime = SystemClock.elapsedRealtime();
    private volatile Boolean collectionEnabled;
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    /** Needs the default FirebaseApp, as the library does. */
    public static FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            synchronized (FirebaseCrashlytics.class) {
                if (instance == null) instance = new FirebaseCrashlytics();
            }
        }
        return instance;
    }

    public void log(String message) {
        LOG_LINES.add((SystemClock.elapsedRealtime() - startTime) + " " + message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Crashlytics is ignoring a request to log a null exception.");
            return;
        }
        RECORDED_EXCEPTIONS.add(throwable);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, Double.toString(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, long value) {
        setCustomKey(key, Long.toString(value));
    }

    public void setCustomKey(String key, String value) {
        if (key == null) throw new NullPointerException("Custom attribute key must not be null.");
        // Keys and values are kept at any length and in any number here; the library truncates
        // them and caps how many custom keys it keeps.
        CUSTOM_KEYS.put(key.trim(), value == null ? "" : value.trim());
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * An unset flag counts as enabled here; the library then falls back to the manifest setting
     * and the app's data-collection default.
     */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled == null || collectionEnabled;
    }

    /** No server to send to: the records stay in memory, readable by tests. */
    public void sendUnsentReports() {
    }

    /**
     * Always false here; the library reports whether the previous run of the app ended in a crash.
     */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }
}
