/*
 * Keeps process-wide network flags that the broadcast receiver and callers refresh through
 * notifyNetworkChanged, and defers callbacks until wifiAvailable becomes true. runWhenNetworkReady
 * refreshes the flags first, then either runs its callback at once or parks it in
 * pendingCallbacks. The next refresh that finds wifiAvailable true drains that set. The static
 * lock guards both flags and the set, and each queued callback runs after the lock is released.
 */
package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.collection.ArraySet;

import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityReceiver.class.getSimpleName();



    /**
     * Static, so every receiver instance and caller shares one value; read it through
     * isNetworkAvailable to get it under the lock.
     */
    public static boolean networkAvailable = false;


    public static boolean wifiAvailable = false;

    /**
     * Callbacks waiting for wifiAvailable; an ArraySet keeps a Runnable instance that is queued
     * twice only once.
     */
    public static final Set<Runnable> pendingCallbacks = new ArraySet<>(0);


    public final static Lock lock = new ReentrantLock();
    public final static Condition condition = lock.newCondition();

    public static void notifyNetworkChanged(Context context) {
        // Both checks run before taking the lock, so the slow lookups never block other threads
        // waiting on it.
        boolean wifi = AppUtils.isNetworkConnected(context);
        boolean meteredNet = AppUtils.canUseNetwork(context);
        Set<Runnable> runNow = new ArraySet<>(0);
        try {
            lock.lock();
            // networkAvailable holds the plain connected result, and wifiAvailable holds the
            // unmetered-network result.
            networkAvailable = wifi;
            wifiAvailable = meteredNet;
            // Wakes one thread, if any, that is waiting on condition for a network change.
            condition.signal();


            if (wifiAvailable) {
                // Copies and clears under the lock so each queued callback is taken exactly once,
                // even if two notifications race.
                runNow.addAll(pendingCallbacks);
                pendingCallbacks.clear();
            }
        } finally {
            lock.unlock();
        }

        // Callbacks run outside the lock, so a callback may call runWhenNetworkReady again without
        // holding the lock.
        for (Runnable callback : runNow) {
            callback.run();
        }
    }

    public static boolean isNetworkAvailable() {
        try {
            lock.lock();
            return networkAvailable;
        } finally {
            lock.unlock();
        }
    }

    // will wait for network to be available to run the function
    public static void runWhenNetworkReady(Context context, Runnable networkFunction) {
        // rerun
        notifyNetworkChanged(context);

        boolean runNow = false;
        try {
            lock.lock();
            if (wifiAvailable) {
                runNow = true;

            } else {
                // wait for another change in network
                pendingCallbacks.add(networkFunction);
            }
        } finally {
            lock.unlock();
        }




        if (runNow) {
            networkFunction.run();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the flags unchanged.
        if (intent == null || intent.getExtras() == null)
            return;

        notifyNetworkChanged(context);
    }


}
