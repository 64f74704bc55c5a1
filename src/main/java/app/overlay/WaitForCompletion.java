/*
 * A Runnable that, when run, forwards the lock, shared flag array and condition it was built with
 * to ShareController.signalDone, so that call can be scheduled like any other task.
 */
package app.overlay;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public final class WaitForCompletion implements Runnable {
    public final Lock lock;
    public final boolean[] flags;
    public final Condition condition;

    public WaitForCompletion(Lock lock, boolean[] flags, Condition condition) {
        this.lock=lock;
        this.flags=flags;
        this.condition=condition;
    }

    @Override
    public final void run() {
        ShareController.signalDone(lock,flags,condition);
    }
}
