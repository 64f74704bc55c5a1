// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): FirebaseAnalytics. Kept: the
// served firebase-analytics AAR holds no classes (FirebaseAnalytics comes from play-services-measurement-api),
// and the real one needs the project's Firebase values (google_app_id) and sends to a server. Nothing is
// sent anywhere: every accepted event is kept in memory in LOGGED_EVENTS (name, copy of the params) so
// tests can read it. As in the library, events are dropped while collection is disabled or when the event
// name is invalid.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {
    /** Every event logged while collection was enabled, oldest first: (name, params or null). */
    public static final List<Pair<String, Bundle>> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<>());
    /** User properties set so far (a null value removes the property). */
    public static final Map<String, String> USER_PROPERTIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final String TAG = "FA";
    private static final Pattern EVENT_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,39}");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};
    private static volatile FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;
    private volatile String userId;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) instance = new FirebaseAnalytics();
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        // Only the name pattern and the reserved prefixes are checked here. The library also drops
        // event names it reserves for itself and checks the parameters, which this stub copies
        // unchecked.
        if (name == null || !EVENT_NAME.matcher(name).matches() || hasReservedPrefix(name)) {
            Log.e(TAG, "Invalid event name. Event will not be logged: " + name);
            return;
        }
        LOGGED_EVENTS.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Any non-null name and value are stored here, whereas the library rejects user property names
     * and values that break its format and length rules.
     */
    public void setUserProperty(String name, String value) {
        if (!collectionEnabled) return;
        if (name == null) return;
        if (value == null) USER_PROPERTIES.remove(name);
        else USER_PROPERTIES.put(name, value);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void resetAnalyticsData() {
        USER_PROPERTIES.clear();
        userId = null;
    }

    private static boolean hasReservedPrefix(String name) {
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    public static class Event {
        public static final String LEVEL_START = "level_start";
        public static final String LEVEL_END = "level_end";
        public static final String SELECT_CONTENT = "select_content";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String SHARE = "share";

        protected Event() {
        }
    }

    public static class Param {
        public static final String ACHIEVEMENT_ID = "achievement_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String LEVEL_NAME = "level_name";
        public static final String METHOD = "method";
        public static final String SUCCESS = "success";

        protected Param() {
        }
    }

    public static class UserProperty {
        public static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_personalized_ads";
        public static final String SIGN_UP_METHOD = "sign_up_method";

        protected UserProperty() {
        }
    }
}
