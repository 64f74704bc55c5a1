// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfig.
// There is no server: a fetch completes at once and brings the values of the local properties file named
// by the system property "remoteconfig.file" (no file named: no remote values, so the getters answer with
// the defaults the app set). activate() makes the last fetched values the active ones. Getters read the
// active value, then the default, then the static value, with the library's conversions. Fetches are
// throttled by the minimum fetch interval as in the library. Values are kept in memory only.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.internal.FirebaseRemoteConfigValueImpl;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    public static final String TAG = "FirebaseRemoteConfig";
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0D;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final byte[] DEFAULT_VALUE_FOR_BYTE_ARRAY = new byte[0];
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    /** Name of the system property giving the path of the local properties file that a fetch reads. */
    public static final String LOCAL_VALUES_FILE_PROPERTY = "remoteconfig.file";

    static final long DEFAULT_FETCH_TIMEOUT_IN_SECONDS = 60L;
    static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12L * 60L * 60L;

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active;
    private boolean fetchedActivated;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long lastSuccessfulFetchTimeMillis = -1L;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp, as the library does. */
    public static FirebaseRemoteConfig getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * Keeps one instance for the whole process and ignores which app is passed after the first
     * call, while the library keeps a separate instance for each FirebaseApp.
     */
    public static synchronized FirebaseRemoteConfig getInstance(FirebaseApp app) {
        if (instance == null) instance = new FirebaseRemoteConfig(app.getApplicationContext());
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch();
        // The fetch task is already complete when it is returned, so its outcome can be read at
        // once; the library instead chains activate onto an asynchronous fetch.
        if (!fetch.isSuccessful()) return Tasks.forException(fetch.getException());
        return activate();
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedActivated) return Tasks.forResult(false);
        active = fetched;
        fetchedActivated = true;
        return Tasks.forResult(true);
    }

    public Task<Void> fetch() {
        long interval;
        synchronized (this) {
            // Only the minimum fetch interval is taken from the settings; the fetch timeout is
            // stored but no fetch here uses it.
            interval = settings.getMinimumFetchIntervalInSeconds();
        }
        return fetch(interval);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        // As in the library, values fetched within the interval are reused without a new fetch.
        if (fetched != null && lastSuccessfulFetchTimeMillis >= 0
                && now - lastSuccessfulFetchTimeMillis < minimumFetchIntervalInSeconds * 1000L) {
            lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
            return Tasks.forResult(null);
        }
        Map<String, String> values;
        try {
            values = readLocalValues();
        } catch (IOException e) {
            lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
            return Tasks.forException(new FirebaseRemoteConfigException("Fetch failed: could not read the file named by "
                    + LOCAL_VALUES_FILE_PROPERTY + ".", e));
        }
        fetched = values;
        fetchedActivated = false;
        lastSuccessfulFetchTimeMillis = now;
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        return Tasks.forResult(null);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Set<String> keys = new HashSet<>(defaults.keySet());
        if (active != null) keys.addAll(active.keySet());
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : keys) all.put(key, getValue(key));
        return all;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        if (prefix == null) prefix = "";
        Set<String> keys = new TreeSet<>();
        if (active != null) {
            for (String key : active.keySet()) if (key.startsWith(prefix)) keys.add(key);
        }
        for (String key : defaults.keySet()) if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String activeValue = active == null ? null : active.get(key);
        if (activeValue != null) return new FirebaseRemoteConfigValueImpl(activeValue, VALUE_SOURCE_REMOTE);
        String defaultValue = defaults.get(key);
        if (defaultValue != null) return new FirebaseRemoteConfigValueImpl(defaultValue, VALUE_SOURCE_DEFAULT);
        logParameterValueDoesNotExist(key, "FirebaseRemoteConfigValue");
        return new FirebaseRemoteConfigValueImpl(DEFAULT_VALUE_FOR_STRING, VALUE_SOURCE_STATIC);
    }

    public synchronized String getString(String key) {
        String activeValue = active == null ? null : active.get(key);
        if (activeValue != null) return activeValue;
        String defaultValue = defaults.get(key);
        if (defaultValue != null) return defaultValue;
        logParameterValueDoesNotExist(key, "String");
        return DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(String key) {
        Boolean activeValue = asBoolean(active == null ? null : active.get(key));
        if (activeValue != null) return activeValue;
        Boolean defaultValue = asBoolean(defaults.get(key));
        if (defaultValue != null) return defaultValue;
        logParameterValueDoesNotExist(key, "Boolean");
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public synchronized double getDouble(String key) {
        Double activeValue = asDouble(active == null ? null : active.get(key));
        if (activeValue != null) return activeValue;
        Double defaultValue = asDouble(defaults.get(key));
        if (defaultValue != null) return defaultValue;
        logParameterValueDoesNotExist(key, "Double");
        return DEFAULT_VALUE_FOR_DOUBLE;
    }

    public synchronized long getLong(String key) {
        Long activeValue = asLong(active == null ? null : active.get(key));
        if (activeValue != null) return activeValue;
        Long defaultValue = asLong(defaults.get(key));
        if (defaultValue != null) return defaultValue;
        logParameterValueDoesNotExist(key, "Long");
        return DEFAULT_VALUE_FOR_LONG;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final long fetchTime = lastSuccessfulFetchTimeMillis;
        final int status = lastFetchStatus;
        final FirebaseRemoteConfigSettings currentSettings = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return fetchTime;
            }

            @Override
            public int getLastFetchStatus() {
                return status;
            }

            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return currentSettings;
            }
        };
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            // A null map value is stored as the string "null" here, while the library calls
            // toString on it and throws NullPointerException.
            Object value = entry.getValue();
            if (value instanceof byte[]) values.put(entry.getKey(), new String((byte[]) value, StandardCharsets.UTF_8));
            else values.put(entry.getKey(), String.valueOf(value));
        }
        // The new defaults apply before the caller sees the returned task, which is already
        // complete; the library writes them to its storage first and completes the task
        // afterwards.
        synchronized (this) {
            defaults = values;
        }
        return Tasks.forResult(null);
    }

    /** Reads an XML resource of the form defaultsMap/entry/(key, value), as the library does. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) values.put(key, value);
                        else Log.w(TAG, "An entry in the defaults XML has an invalid key and/or value tag.");
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                    else Log.w(TAG, "Encountered an unexpected tag while parsing the defaults XML.");
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e);
        }
        synchronized (this) {
            defaults = values;
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> reset() {
        defaults = new HashMap<>();
        fetched = null;
        active = null;
        fetchedActivated = false;
        settings = new FirebaseRemoteConfigSettings.Builder().build();
        lastSuccessfulFetchTimeMillis = -1L;
        lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
        return Tasks.forResult(null);
    }

    private static Map<String, String> readLocalValues() throws IOException {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty(LOCAL_VALUES_FILE_PROPERTY);
        if (path == null || path.isEmpty()) return values;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : properties.stringPropertyNames()) values.put(name, properties.getProperty(name));
        return values;
    }

    private static Boolean asBoolean(String value) {
        if (value == null) return null;
        if (FirebaseRemoteConfigValueImpl.TRUE_REGEX.matcher(value).matches()) return true;
        if (FirebaseRemoteConfigValueImpl.FALSE_REGEX.matcher(value).matches()) return false;
        return null;
    }

    private static Double asDouble(String value) {
        if (value == null) return null;
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long asLong(String value) {
        if (value == null) return null;
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void logParameterValueDoesNotExist(String key, String valueType) {
        Log.w(TAG, String.format("No value of type '%s' exists for parameter key '%s'.", valueType, key));
    }
}
