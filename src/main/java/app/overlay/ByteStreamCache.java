/*
 * Maps string keys to ByteArrayOutputStream objects in an ArrayMap, and each put and get holds one
 * shared ReentrantLock while it touches the map.
 */
package app.overlay;

import androidx.collection.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ByteStreamCache {

    public final Map<String, ByteArrayOutputStream> cache;
    public final Lock lock;

    public ByteStreamCache() {
        cache = new ArrayMap<>();
        lock = new ReentrantLock();
    }

    public void put(String cacheKey, ByteArrayOutputStream data) {
        try {
            lock.lock();
            cache.put(cacheKey, data);
        } finally {
            lock.unlock();
        }
    }

    public ByteArrayOutputStream get(String cacheKey) {
        try {
            lock.lock();
            // A missing key yields null, as does a key stored with a null value; put with an
            // existing key replaces the old stream.
            return cache.containsKey(cacheKey)
                    ? cache.get(cacheKey)
                    : null;
        } finally {
            lock.unlock();
        }
    }
}
