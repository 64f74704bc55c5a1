/*
 * On onCycleDone, posts a task to owner.handler that runs the weakly held Runnable, if it is still
 * there, and then cancels timer.
 */
package app.overlay;

import com.dalnonia.dalnonia.ProcessImageActivity;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class TimeoutTask extends CloudBackup.BackupCallback {

    public final ProcessImageActivity.MainThreadHandler owner;
    public final WeakReference target;
    public final TimerTask timer;

    public TimeoutTask(ProcessImageActivity.MainThreadHandler owner, WeakReference target, TimerTask timer) {
        this.owner = owner;
        this.target = target;
        this.timer = timer;
    }

    @Override
    public void onCycleDone(boolean adapterHasData, boolean listChanged) {
        owner.handler.post(() -> {
            // A null or cleared target skips the run but timer is still cancelled; the referent
            // must be a Runnable.
            Runnable targetObject = target == null ? null : (Runnable) target.get();
            if (targetObject != null) {
                targetObject.run();
            }
            timer.cancel();
        });
    }

}
