// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): FirebaseMessaging. Kept:
// the real one is built from the default FirebaseApp with the project's Firebase values (sender and project
// id, api key), which the app does not have. No server: subscribeToTopic/unsubscribeFromTopic update the
// in-memory set of subscribed topics and complete at once with the real Tasks; a topic name the library
// rejects gives a failed task, as in the library.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String TOPIC_PREFIX = "/topics/";
    private static final Pattern TOPIC_NAME_REGEXP = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final Set<String> TOPICS = Collections.synchronizedSet(new TreeSet<>());
    private static volatile FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /** Needs the default FirebaseApp, as the library does. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            synchronized (FirebaseMessaging.class) {
                if (instance == null) instance = new FirebaseMessaging();
            }
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        String name;
        try {
            name = normalizeTopicOrThrow(topic, "subscribeToTopic");
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        TOPICS.add(name);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        String name;
        try {
            name = normalizeTopicOrThrow(topic, "unsubscribeFromTopic");
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        TOPICS.remove(name);
        return Tasks.forResult(null);
    }

    /** The topics this process is subscribed to (a copy), for tests. */
    public static Set<String> subscribedTopicsForTesting() {
        synchronized (TOPICS) {
            return new TreeSet<>(TOPICS);
        }
    }

    private static String normalizeTopicOrThrow(String topic, String operation) {
        if (topic != null && topic.startsWith(TOPIC_PREFIX)) {
            Log.w(TAG, "Format /topics/topic-name is deprecated. Only 'topic-name' should be used in " + operation + ".");
            topic = topic.substring(TOPIC_PREFIX.length());
        }
        if (topic == null || !TOPIC_NAME_REGEXP.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
        }
        return topic;
    }
}
