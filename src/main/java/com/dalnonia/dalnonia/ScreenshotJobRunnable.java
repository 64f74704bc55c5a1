/*
 * Runs one finished content-trigger job: it schedules the job again so the next MediaStore change
 * fires it, then reports this run finished, all through a weak reference to the service.
 */
package com.dalnonia.dalnonia;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.lang.ref.WeakReference;

/**
 * Work of one ScreenshotCaptureForOreoJobService run: a content-trigger job fires once, so the
 * job is scheduled again for the next MediaStore change and this run is reported finished.
 */
public class ScreenshotJobRunnable implements Runnable {
    public final WeakReference<JobService> serviceRef;
    public final JobParameters jobParameters;

    public ScreenshotJobRunnable(JobService service, JobParameters jobParameters) {
        // Held weakly so a queued runnable does not keep a destroyed service alive.
        this.serviceRef = new WeakReference<>(service);
        this.jobParameters = jobParameters;
    }

    @Override
    public void run() {
        JobService service = serviceRef.get();
        // Once the service is gone, neither rescheduling nor jobFinished happens.
        if (service == null) {
            return;
        }
        ScreenshotCaptureForOreoJobService.scheduleJob(service);
        // false tells the scheduler this run needs no retry; the fresh schedule above covers
        // future changes.
        service.jobFinished(jobParameters, false);
    }
}
