/*
 * Runs a BackgroundTask subclass through TaskRunner.executeOnLowPriority and checks that
 * processInBackground runs off the main thread and the result reaches onPostExecute on the main
 * looper, and that a task cancelled mid-run finishes without delivering a result.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one background method of BackgroundTask runs on a worker; its result comes back on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Records the worker thread, signals once it has started, then blocks until released so each
     * test controls when the background work ends.
     */
    static class Probe extends BackgroundTask<Void, Void, String> {
        final CountDownLatch ran = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        volatile Thread worker;
        String delivered;
        Thread deliveredOn;

        @Override
        public String processInBackground(Void... params) {
            worker = Thread.currentThread();
            ran.countDown();
            try {
                // The wait is capped at five seconds, so a test that never releases still ends.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return "done";
        }

        @Override
        public void onPostExecute(String result) {
            delivered = result;
            deliveredOn = Thread.currentThread();
        }
    }

    /**
     * Waits for the worker to start, releases it, waits for its result, then drains the main
     * looper so the posted onPostExecute runs before the asserts.
     */
    private static void finish(Probe probe) throws Exception {
        assertTrue(probe.ran.await(5, TimeUnit.SECONDS));
        probe.release.countDown();
        // get blocks until the background method returns, but delivery still needs the looper
        // drain that follows.
        probe.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultOfTheBackgroundMethodIsDeliveredOnTheMainLooper() throws Exception {
        Probe probe = new Probe();
        TaskRunner.executeOnLowPriority(probe);
        finish(probe);
        assertNotSame(Looper.getMainLooper().getThread(), probe.worker);
        assertEquals("done", probe.delivered);
        assertSame(Looper.getMainLooper().getThread(), probe.deliveredOn);
    }

    @Test
    public void cancelledTaskDeliversNoResult() throws Exception {
        Probe probe = new Probe();
        TaskRunner.executeOnLowPriority(probe);
        assertTrue(probe.ran.await(5, TimeUnit.SECONDS));
        // cancel(false) does not interrupt the blocked worker; cancellation is marked while the
        // background method is still running.
        probe.cancel(false);
        probe.release.countDown();
        // Up to 250 rounds of 20 ms, about five seconds, draining the main looper each time so the
        // finishing step posted there can run.
        for (int i = 0; i < 250 && probe.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, probe.getStatus());
        // onPostExecute never ran, so no result was delivered.
        assertNull(probe.delivered);
    }
}
