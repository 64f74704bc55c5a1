/*
 * Runs ScreenshotCaptureForOreoJobService's job callbacks by hand, with JobParameters built by
 * reflection to look as if a new MediaStore image had triggered the job. A started job must finish
 * without asking to be rescheduled and leave job 1 pending again, triggered by changes under
 * MediaStore's external images and without a deadline. A stopped job must neither finish nor leave
 * job 1 pending. Robolectric's JobScheduler and service shadows record these outcomes, read after
 * the main looper has run what the service posted.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The MediaStore content-trigger job, run as the job scheduler runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotJobServiceJobTest {

    /** The parameters the scheduler hands a job that a new image in MediaStore triggered. */
    private static JobParameters triggeredBy(Uri image) {
        // Calls JobParameters' hidden constructor, so the parameter types and their order must
        // match that constructor exactly on the SDK Robolectric runs. The third argument is job id
        // 1, the same id looked up in the scheduler; the triggered uri and authority arrays carry
        // the one changed image.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, new Uri[] {image}),
                ClassParameter.from(String[].class, new String[] {MediaStore.AUTHORITY}),
                ClassParameter.from(Network.class, null));
    }

    /**
     * The application's JobScheduler, whose Robolectric shadow keeps the jobs scheduled during the
     * test.
     */
    private static JobScheduler scheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    @Test
    public void jobFinishesAndWaitsForTheNextMediaStoreChange() {
        // create() runs the service's onCreate before its job callbacks are called.
        ScreenshotCaptureForOreoJobService service =
                Robolectric.buildService(ScreenshotCaptureForOreoJobService.class).create().get();
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

        // Returning true means the job goes on after onStartJob returns; it is only finished once
        // the looper runs the posted work below.
        assertTrue(service.onStartJob(triggeredBy(image)));
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(service).getIsJobFinished());
        // The job is finished without a reschedule request.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The job the service scheduled for the next change replaces the one that just ran.
        JobInfo next = scheduler().getPendingJob(1);
        assertEquals(ScreenshotCaptureForOreoJobService.class.getName(), next.getService().getClassName());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next.getTriggerContentUris()[0].getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS,
                next.getTriggerContentUris()[0].getFlags());
        // Only a change runs it: no deadline that would run it without one.
        assertFalse(next.hasLateConstraint());
    }

    @Test
    public void stoppedJobDropsItsPendingWork() {
        ScreenshotCaptureForOreoJobService service =
                Robolectric.buildService(ScreenshotCaptureForOreoJobService.class).create().get();
        // Triggered by the images collection itself rather than a single image.
        JobParameters params = triggeredBy(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        service.onStartJob(params);
        // false from onStopJob asks the scheduler not to retry the stopped job.
        assertFalse(service.onStopJob(params));
        // Runs anything still posted before checking that the stopped job neither finished nor
        // scheduled its successor.
        ShadowLooper.idleMainLooper();

        assertFalse(shadowOf(service).getIsJobFinished());
        assertNull(scheduler().getPendingJob(1));
    }
}
