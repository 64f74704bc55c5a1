package com.dalnonia.dalnonia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.RemoteConfigManager;
import app.overlay.TimerService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class ClapperboardActivity extends BaseScreenActivity {

  public static final String TAG = ClapperboardActivity.class.getSimpleName();
  
  /**
   * Counts down 3, 2, 1, 0 on the counter; one tick after 0 the countdown ends and the screen
   * closes.
   */
  public int remainingCount = 3;
  public Handler handler;
  public CountdownTask countdownTask;
  
  public static final class CountdownTask extends TimerTask {
    
    /**
     * Held weakly so the shared timer does not keep a finished activity alive; a collected
     * activity cancels the task.
     */
    public final WeakReference<ClapperboardActivity> activityRef;
    
    public CountdownTask(ClapperboardActivity activity) {
      activityRef = new WeakReference<>(activity);
    }
    
    @Override
    public void run() {
      ClapperboardActivity activity = activityRef.get();
      if (activity == null) {
        cancel();
        return;
      }
      postTick(activity);
    }
  }
  
  public static void postTick(final ClapperboardActivity activity) {
    // The timer runs on its own thread, so all view and counter changes go to the UI thread.
    activity.runOnUiThread(() -> {
      CrashLogger.init();
      // Pre-decrement: the closed clapperboard image appears on the tick that shows 0.
      if (--activity.remainingCount == 0) {
        AppCompatImageView imageView = activity.findViewById(R.id.clapperboard_drawing);
        imageView.setImageResource(R.drawable.ic_clapperboard_closed);
      }
      // Reached one tick after 0, so 0 stays on screen for a full tick before both views are
      // hidden.
      if (activity.remainingCount < 0) {
        activity.cancelCountdown();
        TextView counter = activity.findViewById(R.id.clapperboard_counter);
        counter.clearAnimation();
        counter.setVisibility(View.GONE);
        activity.findViewById(R.id.clapperboard_drawing).setVisibility(View.GONE);
        activity.handler.postDelayed(activity::closeActivity,
            RemoteConfigManager.getCloseDelayMillis());
      } else {
        activity.showCounter();
      }
    });
  }

  public static void launch(Context context) {
    Intent actionIntent = new Intent(context, ClapperboardActivity.class);
    // The current time cast to int serves as request code, so successive launches get distinct
    // pending intents.
    PendingIntent actionPendingIntent
        = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
            actionIntent, 0);
    try {
      actionPendingIntent.send();
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "launch", null);
    }
  }

  public final void showCounter() {
    TextView counterView = findViewById(R.id.clapperboard_counter);
    counterView.setText(String.valueOf(remainingCount));
    Animation counterAnim = AnimationUtils.loadAnimation(this,
      R.anim.clapper_board_counter_anim);
    // Animation length equals the tick interval, so each number animates for exactly one step.
    counterAnim.setDuration(RemoteConfigManager.counterTickMillis.get());
    counterView.startAnimation(counterAnim);
  }

  @Override
  public void onStart() {
    super.onStart();
    showCounter();
    // Scheduled in onStart and cancelled in onStop; remainingCount is not reset, so a restart
    // resumes where it stopped.
    countdownTask = new CountdownTask(this);
    int counterInterval = RemoteConfigManager.counterTickMillis.get();
    TimerService.timer.schedule(countdownTask, counterInterval, counterInterval);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (countdownTask != null) {
      countdownTask.cancel();
      countdownTask = null;
    }
  }

  @Override
  public String getScreenName() {
    return ClapperboardActivity.class.getSimpleName();
  }

  public final void cancelCountdown() {
    if (countdownTask != null) {
      countdownTask.cancel();
      countdownTask = null;
    }
  }

  public void closeActivity() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper());
    setContentView(R.layout.clapperboard);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Zero arguments turn off the exit transition animation.
    overridePendingTransition(0, 0);
    ScreenshotCaptureService.sendResumeRecordingCommand(this);
  }
}
