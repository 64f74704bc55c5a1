/*
 * Tracks messaging topic subscriptions for the whole process, keyed by raw topic text, while
 * Firebase receives the string from AppUtils.hashStringMd5. subscribe and unsubscribe queue a
 * topic, and only a caller that finds its queue empty drains it until empty; other callers enqueue
 * and return. The lock guards the set and both lists but is released around each Firebase call.
 * clearAll empties everything and sends each formerly subscribed topic back through subscribe.
 */
package app.overlay;

import androidx.collection.ArraySet;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TopicSubscriptionManager {
    /**
     * A topic is added once subscribeToTopic returns without throwing; the Task it returns is not
     * awaited.
     */
    public static final Set<String> subscribed = new ArraySet<>(0);
    /**
     * A non-empty list tells new callers that a drain is under way.
     */
    public static final List<String> pendingSubscribe = new ArrayList<>();
    public static final List<String> pendingUnsubscribe = new ArrayList<>();
    public static final ReentrantLock lock = new ReentrantLock();

    public static void subscribe(String topic) {
        boolean enqueued;
        try {
            lock.lock();
            if (subscribed.contains(topic)) {
                return;
            }
            // Checked before adding, so a topic that is pending but not yet subscribed can be
            // queued twice; the later copy is dropped by the subscribed check below.
            enqueued = pendingSubscribe.size() > 0;
            pendingSubscribe.add(topic);
        } finally {
            lock.unlock();
        }
        // Another call is already working through the queue
        if (enqueued) {
            return;
        }
        try {
            while (true) {
                int currentIndex;
                String rawTopic;
                try {
                    lock.lock();
                    if (pendingSubscribe.size() == 0) {
                        return;
                    }
                    currentIndex = pendingSubscribe.size() - 1;
                    rawTopic = pendingSubscribe.get(currentIndex);
                    if (subscribed.contains(rawTopic)) {
                        pendingSubscribe.remove(currentIndex);
                        continue;
                    }
                } finally {
                    lock.unlock();
                }
                String topicToSubscribe = AppUtils.hashStringMd5(rawTopic);
                try {
                    FirebaseMessaging.getInstance().subscribeToTopic(topicToSubscribe);
                    try {
                        lock.lock();
                        subscribed.add(rawTopic);
                    } finally {
                        lock.unlock();
                    }
                } catch (Exception e) {
                }

                try {
                    lock.lock();
                    // clearAll may have emptied the list during the Firebase call.
                    if (pendingSubscribe.size() == 0) {
                        return;
                    }
                    // Callers may have appended since currentIndex was read, so the last element
                    // is moved into its slot: draining b from [a, b] after c arrives gives [a, b,
                    // c], then [a, c].
                    pendingSubscribe.set(currentIndex, pendingSubscribe.get(pendingSubscribe.size() - 1));
                    pendingSubscribe.remove(pendingSubscribe.size() - 1);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void unsubscribe(String topic) {
        boolean enqueued;
        try {
            lock.lock();
            // Only subscribed topics are queued; the drain mirrors subscribe and removes a topic
            // from subscribed once unsubscribeFromTopic returns.
            if (!subscribed.contains(topic)) {
                return;
            }
            enqueued = pendingUnsubscribe.size() > 0;
            pendingUnsubscribe.add(topic);
        } finally {
            lock.unlock();
        }
        // Another call is already working through the queue
        if (enqueued) {
            return;
        }
        try {
            while (true) {
                String rawTopic;
                int currentIndex;
                try {
                    lock.lock();
                    if (pendingUnsubscribe.size() == 0) {
                        return;
                    }
                    currentIndex = pendingUnsubscribe.size() - 1;
                    rawTopic = pendingUnsubscribe.get(currentIndex);
                    if (!subscribed.contains(rawTopic)) {
                        pendingUnsubscribe.remove(currentIndex);
                        continue;
                    }
                } finally {
                    lock.unlock();
                }
                String topicToSubscribe = AppUtils.hashStringMd5(rawTopic);
                try {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicToSubscribe);
                    try {
                        lock.lock();
                        subscribed.remove(rawTopic);
                    } finally {
                        lock.unlock();
                    }
                } catch (Exception e) {
                }

                try {
                    lock.lock();
                    if (pendingUnsubscribe.size() == 0) {
                        return;
                    }
                    pendingUnsubscribe.set(currentIndex, pendingUnsubscribe.get(pendingUnsubscribe.size() - 1));
                    pendingUnsubscribe.remove(pendingUnsubscribe.size() - 1);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void clearAll() {
        ArrayList<String> subscribedCopy = new ArrayList<>();
        try {
            lock.lock();
            // Firebase is not asked to unsubscribe. With the set now empty, each copied topic
            // passes subscribe's check and is subscribed again, normally drained synchronously on
            // this thread.
            subscribedCopy.addAll(subscribed);
            subscribed.clear();
            pendingSubscribe.clear();
            pendingUnsubscribe.clear();
        } finally {
            lock.unlock();
        }
        for (String subscribedItem : subscribedCopy) {
            subscribe(subscribedItem);
        }
    }
}
