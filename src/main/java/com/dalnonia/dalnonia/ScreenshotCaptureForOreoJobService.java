/*
 * Schedules a job that JobScheduler starts when content under the external MediaStore images URI
 * or its descendants changes, and posts ScreenshotJobRunnable to a main-thread handler when it
 * fires. onStartJob returns true, so the job counts as running until jobFinished is called.
 * onStopJob removes the pending runnable and returns false, so the stopped job is not rescheduled.
 */
package com.dalnonia.dalnonia;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import app.overlay.CrashLogger;
import app.overlay.ScreenshotImporter;

public class ScreenshotCaptureForOreoJobService
        extends JobService {

    final Handler handler = new Handler();
    Runnable jobRunnable;

    private ScreenshotImporter.ImportListener importListener = null;

    static void scheduleJob(Context context) {
        try {
            ComponentName serviceComponent = new ComponentName(context,
                    ScreenshotCaptureForOreoJobService.class);
            // Job id 1: scheduling again replaces any pending job with the same id.
            JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
            // A zero maximum delay asks for the job as soon as a change is seen, without batching
            // further changes.
            builder.setTriggerContentMaxDelay(0);
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media
                    .EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            // No deadline: a deadline would run the job without a content change. The 1 ms
            // latency lets it run as soon as a change triggers it.
            builder.setMinimumLatency(1);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            CrashLogger.logNonFatal(e, "ScreenshotCaptureForOreoJobService", "capjob");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        jobRunnable = new ScreenshotJobRunnable(this, jobParameters);
        handler.post(jobRunnable);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Drop the pending job runnable.
        handler.removeCallbacks(jobRunnable);
        return false;
    }
}
