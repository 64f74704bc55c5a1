/*
 * Shows a full-screen progress screen that closes itself once another component calls
 * setReady(true) or toggleRunning. While the screen is resumed, a ProgressTicker on the shared
 * timer advances the bar every second. At the same time, a FinishWaitTask on a low-priority
 * background thread blocks on the static lock and condition until ready is true, then finishes the
 * activity. onPause cancels both tasks and clears running, and onResume restarts them from zero.
 * Both tasks hold the activity only weakly, and all instances share the static lock, flag and
 * running state.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BackgroundTask;
import app.overlay.BaseScreenActivity;
import app.overlay.TaskRunner;
import app.overlay.TimerService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WhileConfigureAssistantWaitingIndicatorActivity extends BaseScreenActivity
{
    public FinishWaitTask waitTask;
    public ProgressTicker progressTimer;
    public int progress = 0;
    /**
     * Halved after each tick, so the bar moves by 50, 25, 12, 6, 3, 1 and then 0. That totals 97.
     */
    public int increment = 50;

    public static final Lock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    public static boolean ready = false;
    /**
     * Cleared in onPause and set in onResume. toggleRunning returns its previous value and sets it
     * back to true.
     */
    public static AtomicBoolean running = new AtomicBoolean(true);

    @Override public String getScreenName()
    {
        return "WhileConfigureAssistantWaitingIndicatorActivity";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Analytics.logAnalyticsClick(WhileConfigureAssistantWaitingIndicatorActivity.this, "obwafgears");
        OnBoardingActivity.startWithReason(WhileConfigureAssistantWaitingIndicatorActivity.this, 0);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.while_configure_assistant_wait_indicator_layout);
        
        // On Samsung devices the guideline is moved to its 0% position.
        if (AppUtils.isSamsungDevice())
        {
            Guideline guideline = findViewById(R.id.guideline);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)guideline.getLayoutParams();
            layoutParams.guidePercent = 0.0F;
            guideline.setLayoutParams(layoutParams);
        }

        Point screenSize = new Point();
        AppUtils.getRealMetrics(getWindowManager(), screenSize);
        View view = findViewById(R.id.main_view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The main view is sized to 80% of the real screen in each direction. For example,
        // 1080x2400 gives 864x1920.
        params.width = (int)((double)screenSize.x * 0.8d);
        params.height = (int)((double)screenSize.y * 0.8d);
        view.setLayoutParams(params);

        AppUtils.setFullscreenImmersive(this);
    }

    @Override public void onPause()
    {
        super.onPause();

        running.set(false);

        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (waitTask != null)
        {
            // Uses BackgroundTask's cancel. The wait loop exits on InterruptedException, or once
            // isCancelled is true at the top of the loop.
            waitTask.cancel(true);
            waitTask = null;
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        running.set(true);

        waitTask = new FinishWaitTask(this);
        TaskRunner.executeOnLowPriority(waitTask);

        // Progress restarts from zero with the full 50 step on every resume, because onPause
        // cancelled the previous ticker.
        progress = 0;
        increment = 50;
        ProgressBar progressBar = findViewById(R.id.progress_bar_processing);
        progressBar.setProgress(progress);

        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressTimer = new ProgressTicker(this);
        // The first tick comes after 100 ms, then one follows every second.
        TimerService.timer.schedule(progressTimer, 100L, 1000L);
    }

    public static final class ProgressTicker extends TimerTask
    {
        public final WeakReference<WhileConfigureAssistantWaitingIndicatorActivity> activityRef;

        public ProgressTicker(WhileConfigureAssistantWaitingIndicatorActivity a)
        {
            super();
            activityRef = new WeakReference<>(a);
        }

        @Override public void run()
        {
            WhileConfigureAssistantWaitingIndicatorActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.progress += activity.increment;
                activity.increment = activity.increment / 2;
                ProgressBar progressBar = activity.findViewById(R.id.progress_bar_processing);
                // The value shown is capped at 100, although the halving steps on their own stop
                // at 97.
                progressBar.setProgress(Math.min(100, activity.progress));
            }
            else
            {
                // Once the activity has been collected, the ticker cancels itself.
                this.cancel();
            }
        }
    }

    public static final class FinishWaitTask extends BackgroundTask
    {
        public final WeakReference<WhileConfigureAssistantWaitingIndicatorActivity> activityRef;

        public FinishWaitTask(WhileConfigureAssistantWaitingIndicatorActivity activity)
        {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override public Object processInBackground(Object... params)
        {
            while (!isCancelled())
            {
                try
                {
                    lock.lock();
                    // Loops on the flag because await can return spuriously, or after a signal
                    // while ready is false.
                    while (!ready)
                    {
                        condition.await();
                    }

                    WhileConfigureAssistantWaitingIndicatorActivity a = activityRef.get();
                    try
                    {
                        if (a != null)
                        {
                            // Finishing breaks out of the outer loop, and the finally block
                            // releases the lock on the way out.
                            a.finish();
                            break;
                        }
                    }
                    catch (Exception ignored) {}
                }
                catch (InterruptedException ignored)
                {
                    // An interrupt ends the task without finishing the activity.
                    break;
                }
                finally
                {
                    lock.unlock();
                }
            }

            return null;
        }
    }

    public static void setReady(boolean r)
    {
        try
        {
            lock.lock();
            ready = r;
            condition.signal();
        }
        finally
        {
            lock.unlock();
        }
    }

    public static boolean toggleRunning()
    {
        // Releases any waiting FinishWaitTask first, then returns whether the screen was marked
        // running and marks it running again.
        setReady(true);
        return running.getAndSet(true);
    }

    public static void launch(Context context)
    {
        // Cleared before the activity starts, so a ready value left from an earlier launch does
        // not close the new screen at once.
        setReady(false);
        Intent intent = new Intent(context, WhileConfigureAssistantWaitingIndicatorActivity.class);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
