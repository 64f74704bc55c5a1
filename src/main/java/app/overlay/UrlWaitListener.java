/*
 * Releases a thread waiting on a shared lock and condition once a URI save ends, either saved or
 * cancelled. Both callbacks go to releaseWaiter, which clears flags[0] and signals while holding
 * the lock.
 */
package app.overlay;

import android.net.Uri;

import com.dalnonia.dalnonia.URLToDalnoniaService;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public final class UrlWaitListener implements ScreenStitcher.UriCallback {
    public final Lock lock;
    public final boolean[] flags;
    public final Condition condition;

    public UrlWaitListener(Lock lock, boolean[] flags, Condition condition) {
        this.lock = lock;
        this.flags = flags;
        this.condition = condition;
    }

    @Override
    public void onSaved(Uri uri) {
        String tag = URLToDalnoniaService.TAG;
        releaseWaiter();
    }

    @Override
    public void onCancelled() {
        String tag = URLToDalnoniaService.TAG;
        releaseWaiter();
    }

    public final void releaseWaiter() {
        try {
            lock.lock();
            // Writing flags[0] and signalling while holding the lock lets a waiter see the cleared
            // flag once it wakes. signal wakes only one waiting thread.
            flags[0] = false;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }
}
