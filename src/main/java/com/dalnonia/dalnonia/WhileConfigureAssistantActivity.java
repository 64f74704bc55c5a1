/*
 * Shows a full-screen placeholder screen and publishes whether it has come up through a static
 * lock, condition and ready flag, so another thread can block in awaitReady until it does. launch
 * and onCreate clear the flag and onResume sets it. A TimeoutTask on the shared timer sets the
 * flag and finishes the screen after five seconds, unless onPause cancels the task first. The flag
 * and lock are static, so all instances share them.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.TimerService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WhileConfigureAssistantActivity extends BaseScreenActivity
{
    public static final Lock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    public static boolean ready = false;
    
    public TimeoutTask timeoutTask = null;

    public static void setReady(boolean r)
    {
        try
        {
            lock.lock();
            WhileConfigureAssistantActivity.ready = r;
            // signal wakes one waiter. awaitReady loops on the flag, so a waiter woken while ready
            // is still false goes back to waiting.
            condition.signal();
        }
        finally
        {
            lock.unlock();
        }
    }

    public static boolean awaitReady()
    {
        boolean result = false;
        try
        {
            lock.lock();
            while (!WhileConfigureAssistantActivity.ready)
            {
                condition.await();
            }
            // Reached only once ready is true. An interrupt skips this line, and the method
            // returns false.
            result = true;
        }
        catch (InterruptedException ignored) {}
        finally
        {
            lock.unlock();
        }
        return result;
    }

    @Override public String getScreenName()
    {
        return "WhileConfigureAssistantActivity";
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setReady(false);

        setContentView(R.layout.while_configure_assistant_layout);

        AppUtils.setFullscreenImmersive(this);

        timeoutTask = new TimeoutTask(this);
        // If the screen is not paused within 5000 ms, the task marks it ready and closes it, so
        // awaitReady callers are released.
        TimerService.timer.schedule(timeoutTask, 5000L);
    }

    @Override public void onPause()
    {
        super.onPause();

        if (timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        setReady(true);
    }

    public static void launch(Context context)
    {
        Intent intent = new Intent(context, WhileConfigureAssistantActivity.class);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        setReady(false);
        context.startActivity(intent);
    }

    public static void finishOnTimeout(WhileConfigureAssistantActivity activity)
    {
        setReady(true);
        Analytics.logDebug(activity, "tmoutScreenshot");
        activity.finish();
    }

    public static final class TimeoutTask extends TimerTask
    {
        public final WeakReference<WhileConfigureAssistantActivity> activityRef;

        public TimeoutTask(WhileConfigureAssistantActivity activity)
        {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override public void run()
        {
            WhileConfigureAssistantActivity activity = activityRef.get();
            if (activity != null)
            {
                finishOnTimeout(activity);
            }
        }
    }
}
