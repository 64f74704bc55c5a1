/*
 * Shows an onboarding prompt that asks the user to press and hold the home button, then relaunches
 * itself for later attempts. onResume plays a demo video in a portrait or landscape container and
 * schedules ShowBalloonTask for one second later. If the balloon wrapper is still hidden at 1.1
 * seconds, the activity finishes. The prompt text's first draw starts a blink, and when the blink
 * ends it runs the balloon transition. onPause advances the static stepIndex and, one second
 * later, may call launchHomeButtonPrompt, which counts launches in the static launchCount. A
 * bitmap left in pendingScreenshot makes onCreate forward it to FastTrackActivity and finish
 * without showing any layout.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import app.overlay.AchievementUnlocker;
import app.overlay.Analytics;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.BlinkingText;
import app.overlay.CrashLogger;
import app.overlay.OverlayTransitionListener;
import app.overlay.TimerService;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.TimerTask;

public class PleaseHoldHomeButtonActivity extends BaseScreenActivity
{
    public static final String TAG = PleaseHoldHomeButtonActivity.class.getSimpleName();

    // Pending first screenshot; onCreate passes it to FastTrackActivity, then finishes.
    public static PleaseHoldHomeButtonActivity.FirstScreenshotTask screenshotTask;
    /**
     * Static so it is shared across instances; onPause clears it and onCreate consumes it.
     */
    public static Bitmap pendingScreenshot = null;
    /**
     * Runs on the timer thread and posts the bitmap to processFirstScreenshot on the main thread.
     * The context is held weakly, so a task still waiting does not keep it alive.
     */
    public static final class FirstScreenshotTask extends TimerTask
    {
        public final WeakReference<Context> contextRef;
        public final Bitmap bitmap;
        public final Handler handler;

        public FirstScreenshotTask(Context context, Bitmap bitmap)
        {
            super();
            this.contextRef = new WeakReference<Context>(context);
            this.bitmap = bitmap;
            // Bound to the main looper when the task is built, so run(), which executes on a timer
            // thread, can post back to the UI thread whatever thread created the task.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run()
        {
            final Context context = this.contextRef.get();
            // The context has been reclaimed, so the bitmap is dropped and nothing is posted.
            if (context==null)
                return;

            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    processFirstScreenshot(context, bitmap);
                }
            });
        }
    }

    /**
     * Passes false and the tag "obhb" to FastTrackActivity.processScreenshot. Any exception is
     * logged through CrashLogger and swallowed, so callers never see a failure.
     */
    public static void processFirstScreenshot(Context context, Bitmap bitmap) {
        try { FastTrackActivity.processScreenshot(context, bitmap, false, "obhb"); }
        catch(Exception e) { CrashLogger.logException(e, TAG, "processFirstScreenshot", null); }
    }

    /**
     * Incremented once for each prompt that launchHomeButtonPrompt sends. It decides whether the
     * cancel button is shown and when relaunching stops.
     */
    public static int launchCount = 0;

    private static final int COLOR_BACKGROUND_DRAWABLE  = 0xFF000000;
    private static final int COLOR_PRIMARY_DARK         = 0xFF007F00; // Dark Green
    private static final int COLOR_ACCENT               = 0xFF7F0000; // Dark Red
    private static final int COLOR_PRIMARY              = 0xFF00007F; // Dark Blue

    /**
     * Indexed by stepIndex modulo its length and paired by position with stepTextIds; for example
     * stepIndex 5 gives index 1, the second string in dark green.
     */
    public static final int[] stepColors =
    {
            COLOR_BACKGROUND_DRAWABLE,
            COLOR_PRIMARY_DARK,
            COLOR_ACCENT,
            COLOR_PRIMARY
    };
    public static final int[] stepTextIds =
            {
                    R.string.ob_please_keep_home_button_pressed,
                    R.string.ob_please_keep_home_button_pressed2,
                    R.string.ob_please_keep_home_button_pressed3,
                    R.string.ob_please_keep_home_button_pressed4
            };
    /**
     * Static, so each new instance picks up the next message and colour after onPause advances it.
     */
    public static int stepIndex = 0;

    /**
     * Handle returned by BlinkingText.start; it is cancelled in both onPause and onResume before
     * any reuse.
     */
    public BlinkingText delayedTask;
    /**
     * Static so that onResume on a new instance can cancel a task scheduled by an earlier one.
     */
    public static ShowBalloonTask balloonTask;
    public boolean created = false;
    /**
     * Reset in onResume and read by the delayed relaunch check in onPause.
     */
    public boolean balloonShown = false;
    public boolean audioPlaying = false;
    /**
     * Cleared in onPause, so any later balloon transition on this instance uses a 0 ms duration
     * and jumps straight to its end state.
     */
    public boolean animateBalloon = true;
    /**
     * Set by the dialog buttons that navigate away, so the next onPause skips the relaunch logic;
     * onResume clears it again.
     */
    public boolean leaving = false;
    /**
     * Scheduled one second after onResume. It does nothing if the activity has been reclaimed or
     * the "aaob" checkpoint is set, and in that case the 1100 ms check in onResume finishes the
     * activity.
     */
    public static final class ShowBalloonTask extends TimerTask
    {
        public final WeakReference<PleaseHoldHomeButtonActivity> activityRef;

        public ShowBalloonTask(PleaseHoldHomeButtonActivity activity)
        {
            super();
            this.activityRef = new WeakReference<PleaseHoldHomeButtonActivity>(activity);
        }

        @Override
        public void run()
        {
            final PleaseHoldHomeButtonActivity activity = this.activityRef.get();
            if (activity==null)
                return;
            if (Preferences.isCheckPoint(activity, "aaob"))
                return;
            showWrapper(activity);
        }
    }
    /**
     * Switches to the UI thread, makes the wrapper visible and slides the balloon in from the
     * bottom over 200 ms. This must happen before the 1100 ms check, or the activity finishes.
     */
    public static void showWrapper(final PleaseHoldHomeButtonActivity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                activity.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
                View balloon = activity.findViewById(R.id.balloon);
                Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
                slideUp.setDuration(200L);
                balloon.startAnimation(slideUp);
            }
        });
    }

    /**
     * Runs two steps in order: first a fade-out together with a bounds change, then a fade-in. The
     * 1000 ms duration is set on the set as a whole, so with animation the steps take about two
     * seconds in total. With animate false the duration is 0 and the changes apply at once.
     */
    public static final class FadeBoundsTransition extends TransitionSet
    {
        public FadeBoundsTransition(boolean animate)
        {
            super();
            setDuration(animate ? 1000 : 0);
            setOrdering(ORDERING_SEQUENTIAL);
            addTransition(new TransitionSet() {
                {
                    addTransition(new Fade(Fade.OUT));
                    addTransition(new ChangeBounds());
                }
            });
            addTransition(new Fade(Fade.IN));
        }
    }

    /**
     * Given to BlinkingText.start as its completion action. The weak reference keeps a blink that
     * outlives the activity from holding on to it.
     */
    public static final class HaloTransitionRunnable implements Runnable
    {
        public final WeakReference<PleaseHoldHomeButtonActivity> activityRef;

        public HaloTransitionRunnable(PleaseHoldHomeButtonActivity activity)
        {
            super();
            this.activityRef = new WeakReference<PleaseHoldHomeButtonActivity>(activity);
        }

        @Override
        public void run()
        {
            PleaseHoldHomeButtonActivity activity = this.activityRef.get();
            if (activity!=null)
                startBalloonTransition(activity);
        }
    }
    /**
     * On the UI thread, shows the halo only when the display is not at its native orientation and
     * turns on the balloon's dip drawing. It then animates the balloon into a copy of its own
     * constraints with the text visible.
     */
    public static void startBalloonTransition(final PleaseHoldHomeButtonActivity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.findViewById(R.id.wrapper_halo).setVisibility(
                        AppUtils.isDisplayAtNativeOrientation(activity) ? View.INVISIBLE : View.VISIBLE);

                BalloonPressOneSecConstraintLayout balloon = (BalloonPressOneSecConstraintLayout)
                        activity.findViewById(R.id.balloon);
                balloon.setDrawDip(true);

                // Copy the balloon's constraints and keep the text visible in the target layout.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(balloon);
                constraintSet.setVisibility(R.id.text, View.VISIBLE);

                // Animate the balloon into the new layout; the listener continues the sequence.
                Transition transition = new FadeBoundsTransition(activity.animateBalloon);
                transition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                transition.addListener(new OverlayTransitionListener(activity, constraintSet, balloon));

                // beginDelayedTransition records the current state before applyTo changes it. The
                // order matters: reversed, there would be no start state to animate from.
                TransitionManager.beginDelayedTransition(balloon, transition);
                constraintSet.applyTo(balloon);
            }
        });
    }

    /**
     * Each entry is a language code, a colon and an asset name. getLocalizedAudioPath returns the
     * part after the first colon, so default language "pt" gives "presshomebutton-audio-pt.ogg".
     */
    public static final String[] audioFiles =
            {
                    "en:presshomebutton-audio-en.ogg",
                    "pt:presshomebutton-audio-pt.ogg",
                    "es:presshomebutton-audio-es.ogg"
            };
    /**
     * 0 selects the portrait demo container and 1 the landscape one. chooseVideo may replace the
     * value, and onResume then advances it, wrapping from 2 back to 0.
     */
    public static int demoIndex = 0;
    public static boolean hasLocalizedAudio(PleaseHoldHomeButtonActivity activity)
    {
        return activity.getLocalizedAudioPath() != null;
    }

    /**
     * Returns false without launching once launchCount reaches 3, after the first launch on
     * devices flagged by AppUtils.isXiaomiDevice, or when any achievement is saved. The
     * achievement for the current count is unlocked before the saved-count check. Otherwise it
     * increments the count, sends a PendingIntent for this activity and returns true, even if
     * sending threw.
     */
    public static boolean launchHomeButtonPrompt(Activity activity)
    {
        if (launchCount  == 3 || (AppUtils.isXiaomiDevice() && launchCount == 1))
            return false;

        SystemClock.elapsedRealtime();
        switch (launchCount)
        {
            case 1: AchievementUnlocker.unlockAchievement(activity.getApplicationContext(), "test0"); break;
            case 2: AchievementUnlocker.unlockAchievement(activity.getApplicationContext(), "test1"); break;
            case 3: AchievementUnlocker.unlockAchievement(activity.getApplicationContext(), "test2"); break;
            case 4: AchievementUnlocker.unlockAchievement(activity.getApplicationContext(), "test3"); break;
        }

        // Don't relaunch once achievements have been saved.
        if (AchievementUnlocker.getSavedCount(activity) > 0)
            return false;

        ++launchCount;

        Intent intent = new Intent(activity, PleaseHoldHomeButtonActivity.class);
        // The request code is the current time in milliseconds truncated to an int, so it changes
        // from call to call; the flags are 0.
        PendingIntent pendingLaunch = PendingIntent.getActivity(
                activity,
                (int) System.currentTimeMillis(),
                intent,
                0);
        try
        {
            pendingLaunch.send();
        }
        catch (Exception e) {
            // Send failures are logged and not rethrown, and the count has already been
            // incremented.
            CrashLogger.logException(e, TAG, "PleaseHoldHomeButtonActivity launch", null);
        }
        return true;
    }

    /**
     * Compares the default locale's language with the start of each entry; the first match wins
     * and null means no localized audio.
     */
    public final String getLocalizedAudioPath()
    {
        String language = Locale.getDefault().getLanguage();
        for (String audioFile : audioFiles)
            if (audioFile.startsWith(language))
                return audioFile.substring(audioFile.indexOf(":") + 1);
        return null;
    }

    /**
     * Sets the prompt text and its colour from the same stepIndex, wrapped by each array's length.
     */
    public final void updateSpeakButton()
    {
        TextViewWithFirstOnDrawCallback text = (TextViewWithFirstOnDrawCallback)findViewById(R.id.text);
        text.setText(getString(stepTextIds[stepIndex % stepTextIds.length]));
        text.setTextColor(stepColors[stepIndex % stepColors.length]);
    }

    /**
     * Does nothing while a clip is already playing or when no localized asset matches. A
     * low-volume toast appears first, but playback still goes ahead.
     */
    public final void playPressHomeAudio()
    {
        if (audioPlaying) return;

        String audioPath = getLocalizedAudioPath();
        if (audioPath==null)
            return;

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Both values are cast to float so the division is not integer division. For example,
        // volume 5 of 15 gives 0.33, which is below 0.4, so the warning shows.
        float audioLevel = (float )audio.getStreamVolume( AudioManager.STREAM_MUSIC) / (float )audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (audioLevel<0.4) {
            Analytics.logAnalyticsClick(getApplicationContext(),"obvolumedown");
            AppUtils.showToast(getApplicationContext(), R.string.volume_is_low, Toast.LENGTH_LONG);
        }

        final AssetManager am = this.getAssets();
        // The asset is copied into the cache so MediaPlayer can read it by file path.
        // try-with-resources closes the asset stream once setup is done.
        try (InputStream assetSocket = am.open(audioPath))
        {
            File dataFile = AppUtils.copyStreamToCache(getApplicationContext(), assetSocket, audioPath);
            MediaPlayer audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setDataSource(dataFile.getPath());
            // prepare() is synchronous, so start() below is only reached once the player is ready.
            audioPlayer.prepare();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    Analytics.logAnalyticsClick(PleaseHoldHomeButtonActivity.this, "playinstaudiodone");
                    // The completion listener is the only place that clears the flag, which then
                    // allows the next tap to play again.
                    audioPlaying = false;
                }
            });
            audioPlaying = true;
            audioPlayer.start();
        }
        catch (Exception e) {
            CrashLogger.logException(e, TAG, "pressinghomebuttonvideo", null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        created = true;

        // Any scheduled screenshot task is cancelled and cleared before the pending bitmap is
        // checked.
        if (screenshotTask!=null) {
            screenshotTask.cancel();
            screenshotTask = null;
        }
        // Returns before setContentView, so no layout is inflated for this instance.
        if (pendingScreenshot!=null) {
            if (created)
                processFirstScreenshot(this, pendingScreenshot);
            else
                pendingScreenshot = pendingScreenshot;
            pendingScreenshot = null;
            finish();
            return;
        }

        setContentView(R.layout.please_hold_home_button_layout);

        // The first launch leaves launchCount at 1, so the button stays hidden; from the second
        // launch (count 2) it is shown.
        this.findViewById(R.id.cancel_home_button).setVisibility(launchCount>1?View.VISIBLE:View.GONE);

        // The cancel button offers the edge alternative.
        AppUtils.setClickListenerWithLog(
                this.findViewById(R.id.cancel_home_button),
                "cancelHB",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        showEdgeOfferDialog();
                    }
                });

        AppUtils.setFullscreenImmersive(this);

        // Hide the balloon wrapper and the halo until the balloon is shown.
        View wrapper = findViewById(R.id.wrapper);
        wrapper.setVisibility(View.INVISIBLE);
        View wrapperHalo = findViewById(R.id.wrapper_halo);
        wrapperHalo.setVisibility(View.INVISIBLE);


        TouchHaloIndicatorAnimView halo = (TouchHaloIndicatorAnimView)findViewById(R.id.touch_halo_indicator);


        // LG devices use their own halo indicator.
        if (AppUtils.isLgeDevice()) {
            findViewById(R.id.touch_halo_indicator_lg).setVisibility(View.VISIBLE);
            halo.setVisibility(View.GONE);
        }

        // Converts dp to pixels; for example, 88 dp at density 2.0 is a 176 px bottom margin.
        float density = getResources().getDisplayMetrics().density;
        // At native orientation the halo loses its margins, shifts 30 dp and the nav-bar guideline
        // sits at the bottom edge. Otherwise the balloon is raised 88 dp and the guideline is
        // placed 48 dp up.
        if (AppUtils.isDisplayAtNativeOrientation(this))
        {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) halo.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            halo.setYShiftDP(30f);
            Guideline navbarLine = (Guideline)findViewById(R.id.guide_nav_bar);
            navbarLine.setGuidelineEnd(0);
        }
        else
        {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)findViewById(R.id.balloon).getLayoutParams();
            lp.setMargins(0, 0, 0, (int)(88 * density));
            Guideline navbarLine = (Guideline)findViewById(R.id.guide_nav_bar);
            navbarLine.setGuidelineEnd(Math.round(48 * density));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses caused by the dialog's own navigation, or while the service is disabled, leave
        // all state untouched.
        if (leaving)
            return;

        if (!AppUtils.isServiceEnabled(this))
            return;

        animateBalloon = false;

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
            ScreenshotCaptureService.sendAssistCommand(this, 14, false);
        // Moves the next prompt on to the next text and colour.
        ++stepIndex;

        // Stop the pending text blink.
        if (delayedTask !=null) {
            delayedTask.cancel();
            delayedTask = null;
        }

        // Clearing it here means a relaunched instance shows its layout instead of finishing.
        pendingScreenshot = null;
        findViewById(R.id.wrapper).setVisibility(View.INVISIBLE);
        findViewById(R.id.wrapper_halo).setVisibility(View.INVISIBLE);

        // Relaunch the prompt shortly after leaving.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!balloonShown && !Preferences.isCheckPoint(PleaseHoldHomeButtonActivity.this, "aaob"))
                {
                    if (Build.VERSION.SDK_INT>=23)
                        launchHomeButtonPrompt(PleaseHoldHomeButtonActivity.this);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Preferences.isInTutorial(this))
            Preferences.setSharedPrefValue(this, "achievement_unlocked:ssft", String.valueOf(false), false, false);

        OnBoardingActivity.requestStoragePermission(this);
        // Cleared so that a later ordinary pause runs the relaunch logic again.
        leaving = false;

        try
        {
            ConstraintLayout demoVideoContainerPortrait = (ConstraintLayout) findViewById(R.id.demo_video_container);
            ConstraintLayout demoVideoContainerLandscape = (ConstraintLayout) findViewById(R.id.demo_video_container2);
            // Both containers are emptied first, so repeated resumes do not stack player views.
            demoVideoContainerPortrait.removeAllViews();
            demoVideoContainerLandscape.removeAllViews();

            boolean isNative = AppUtils.isDisplayAtNativeOrientation(this);
            // Both containers get the same drawable: the physical one at native orientation,
            // otherwise the virtual one.
            demoVideoContainerPortrait.setBackgroundResource(isNative ? R.drawable.touching_hb_physical:R.drawable.touching_hb_virtual);
            demoVideoContainerLandscape.setBackgroundResource(!isNative ? R.drawable.touching_hb_virtual:R.drawable.touching_hb_physical);

            // Only the second element of the pair returned by chooseVideo is kept, as the
            // container index.
            demoIndex = MyPressHomeButtonDemoVideoOverlayView.chooseVideo(getApplicationContext(), demoIndex, isNative).second;

            // Attaches the player layout to the chosen container and returns that container, so
            // the findViewById below searches inside it.
            View containerView = LayoutInflater.from(demoVideoContainerPortrait.getContext())
                    .inflate(R.layout.myplayerview_please_hold_home_button_layout, demoIndex==0 ? demoVideoContainerPortrait : demoVideoContainerLandscape);
            MyPlayerView myPlayerView = (MyPlayerView)containerView.findViewById(R.id.demo);
            // The chosen container starts invisible and the other is removed from layout; the
            // player itself also starts invisible.
            demoVideoContainerPortrait.setVisibility(demoIndex==0 ? View.INVISIBLE : View.GONE);
            demoVideoContainerLandscape.setVisibility(demoIndex==0 ? View.GONE : View.INVISIBLE);
            myPlayerView.setVisibility(View.INVISIBLE);
            MyPressHomeButtonDemoVideoOverlayView overlayView = (MyPressHomeButtonDemoVideoOverlayView)findViewById(R.id.video_overlay);
            overlayView.isPortraitMode = demoIndex == 0;
            overlayView.startPlayback(myPlayerView, isNative,demoIndex, demoIndex==0 ? demoVideoContainerPortrait : demoVideoContainerLandscape);
            ++demoIndex;
            if (demoIndex>=2)
                demoIndex=0;

            // Set after startPlayback. When the video finishes, the callback refreshes the prompt
            // text, unlocks an achievement and logs an event.
            overlayView.finishCallback = new MyPressHomeButtonDemoVideoOverlayView.FinishCallback() {
                @Override
                public void onFinished() {
                    updateSpeakButton();
                    AchievementUnlocker.unlockAchievement(PleaseHoldHomeButtonActivity.this, "obwvidanim");
                    Analytics.logAnalyticsClick(getApplicationContext(), "obwatchedanim");
                }
            };
        }
        catch (Exception e) { CrashLogger.logException(e, TAG, "creating video player pphb", null); }

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
            ScreenshotCaptureService.sendAssistCommand(this, 12, AppUtils.isDisplayAtNativeOrientation(this));

        if (delayedTask !=null) {
            delayedTask.cancel();
            delayedTask = null;
        }
        balloonShown = false;
        // Cancels the previous balloon task, possibly from an earlier instance, then schedules a
        // new one for 1000 ms on the shared timer.
        if (balloonTask!=null) {
            balloonTask.cancel();
            balloonTask = null;
        }
        balloonTask = new ShowBalloonTask(this);
        TimerService.timer.schedule(balloonTask, 1000L);
        // Fires 100 ms after the balloon task is due. If the wrapper is still not visible, for
        // example because the checkpoint was set, the activity finishes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.wrapper).getVisibility()!=View.VISIBLE)
                    finish();
            }
        }, 1100);

        ((BalloonPressOneSecConstraintLayout)findViewById(R.id.balloon)).setDrawDip(false);
        findViewById(R.id.demo_video_container_wrapper).setVisibility(View.GONE);
        ((TextViewWithFirstOnDrawCallback)findViewById(R.id.text)).setVisibility(View.GONE);
        findViewById(R.id.speak).setVisibility(View.GONE);
        View speakerButton = findViewById(R.id.speak_video);
        speakerButton.setVisibility(View.GONE);

        final TextViewWithFirstOnDrawCallback text = (TextViewWithFirstOnDrawCallback)findViewById(R.id.text);
        updateSpeakButton();
        // The text is hidden, then made visible so that its first draw fires the callback. That
        // callback starts a 2000 ms blink, whose end runs the balloon transition. It then removes
        // itself so later draws do not start another blink.
        BlinkingText.hideText(text);
        text.setVisibility(View.VISIBLE);
        text.setOnDrawCallback(new Runnable()
        {
            @Override
            public void run()
            {
                delayedTask = BlinkingText.start(text, 2000L, false, new HaloTransitionRunnable(PleaseHoldHomeButtonActivity.this));
                text.setOnDrawCallback(null);
            }
        });

        // The speaker button plays the localized instruction audio.
        boolean hasAudio = getLocalizedAudioPath() != null;
        if (hasAudio) {
            AppUtils.setClickListenerWithLog(speakerButton, "obspeakerv", new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    playPressHomeAudio();
                }
            });

            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPressHomeAudio();
                }
            };
            speakerButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return AppUtils.runLongClickListener("oblspeakerv", onClickListener, v);
                }
            });
        }
    }

    @Override
    public String getScreenName()
    {
        return "PleaseHoldHomeButtonActivity";
    }

    /**
     * Offers three choices. Preferring edge dismisses the dialog, starts onboarding with the
     * screenshot service and finishes. Preferring the home button only dismisses it. Cancelling
     * opens onboarding at page three and finishes. Both exits set leaving before finish, so
     * onPause skips the relaunch.
     */
    public final void showEdgeOfferDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with the application context and no parent; the builder supplies the window.
        View view = LayoutInflater.from(getApplicationContext()).
                inflate(R.layout.would_you_like_to_try_edge_instead, null);
        builder.setView(view);
        builder.setCancelable(true);
        final Dialog dialog = builder.create();

        AppUtils.setClickListenerWithLog(
                view.findViewById(R.id.prefer_edge),
                "dlgprefedge",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        OnBoardingActivity.startWithScreenshotService(PleaseHoldHomeButtonActivity.this);
                        leaving = true;
                        finish();
                    }});
        AppUtils.setClickListenerWithLog(
                view.findViewById(R.id.prefer_home_button),
                "dlgprefhb",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { dialog.dismiss(); }});
        AppUtils.setClickListenerWithLog(
                view.findViewById(R.id.cancel_press_hb),
                "dlgcancelhb",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        OnBoardingActivity.startWithPageThree(PleaseHoldHomeButtonActivity.this);
                        leaving = true;
                        finish();
                    }});
        dialog.show();
        // The window is sized after show(), when it exists, and stretched to fill the screen.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            view.forceLayout();
        }
        Analytics.logDebug(this, "dlgOfferEdge");
    }

    /**
     * super is not called, so Back never closes the activity directly; it logs an event and opens
     * the edge offer dialog instead.
     */
    @Override
    public void onBackPressed() {
        Analytics.logAnalyticsClick(getApplicationContext(), "obpplshhb");
        showEdgeOfferDialog();
    }
}
