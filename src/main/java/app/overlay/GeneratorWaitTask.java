package app.overlay;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Runnable that hands the shared lock, flag array and condition to
 * ShareController.signalDone.
 */
public final class GeneratorWaitTask implements Runnable {
    public final Lock lock;
    public final boolean[] flags;
    public final Condition condition;

    public GeneratorWaitTask(Lock lock, boolean[] flags, Condition condition) {
        this.lock = lock;
        this.flags = flags;
        this.condition = condition;
    }

    @Override
    public final void run() {
        ShareController.signalDone(lock, flags, condition);
    }
}
