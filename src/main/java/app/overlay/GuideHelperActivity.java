/*
 * Shows a full-screen helper overlay that points at a screen position for a set time. launchHelper
 * packs the position, timing and display options into a bundle stored under extra "b" and starts
 * the target activity in a fresh task through a PendingIntent. onResume reads that bundle back and
 * configures the cover layer. onPause clears the shared visibility flag and cancels any
 * auto-finish task. FinishTask holds the activity weakly and, on the UI thread, hides the helper
 * layout and finishes the activity. The screen name comes from the optional "scope" entry of the
 * same bundle.
 */
package app.overlay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.dalnonia.dalnonia.CoverExplainHowToConfigAssistantConstraintLayout;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GuideHelperActivity extends BaseScreenActivity {
    /**
     * Used as the tag when a failed launch is passed to the crash logger.
     */
    public static final String TAG = GuideHelperActivity.class.getSimpleName();

    /**
     * Timer task that holds its activity only through a weak reference, so a queued timer does not
     * keep it from being collected; if the reference has been cleared, run does nothing.
     */
    public static final class FinishTask extends TimerTask {
        public final WeakReference<GuideHelperActivity> activityRef;

        public FinishTask(final GuideHelperActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final GuideHelperActivity activity = activityRef.get();
            if (activity != null) {
                postFinish(activity);
            }
        }
    }

    /**
     * Posts to the UI thread because it is also reached from FinishTask.run on a timer thread, and
     * view changes and finish must happen on the UI thread.
     */
    public static void postFinish(final GuideHelperActivity activity) {
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.main_layout_helper).setVisibility(View.GONE);
            activity.finish();
        });
    }

    /**
     * Static, so it is shared by every instance in the process; onResume sets it from the "si"
     * entry and onPause resets it to false.
     */
    public static AtomicBoolean helperVisible = new AtomicBoolean(false);
    /**
     * Null until onResume builds it on API 23 and later; onPause cancels whatever task is current.
     */
    public FinishTask autoFinishTask = null;

    /**
     * Forwards to the cover layout's static setEnabledIfNewer only on API 23 and later; on older
     * versions the call does nothing.
     */
    public static void scheduleHelperAnimation(boolean eventuallyHappened, long animationStartTimeMillis) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            CoverExplainHowToConfigAssistantConstraintLayout.setEnabledIfNewer(eventuallyHappened, animationStartTimeMillis);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        helperVisible.set(false);
        // Suppresses the exit transition, matching what onStart does for the enter transition.
        overridePendingTransition(0, 0);
        final TimerTask task = autoFinishTask;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Each option goes into the bundle under a short key that onResume reads back: "lside", "si",
     * "x", "y", "t", "n", "st", "lc", "ac" and the optional "scope". Because "x" is always written
     * here, onResume's containsKey("x") check passes for every intent built by this method.
     * addContext only supplies the application context for the PendingIntent.
     */
    public static void launchHelper(final Context addContext, final Intent launchTarget,
                             final boolean scrollToIt, final boolean showMouth, final int xPos, final int yPos,
                             final boolean isNarrowDotted, final boolean showTarget, final long durationInMillis, final String loggingContext,
                             final boolean acceptClick, final String scope) {
        final Bundle args = new Bundle();
        args.putBoolean("lside", showMouth);
        args.putBoolean("si", scrollToIt);
        args.putInt("x", xPos);
        args.putInt("y", yPos);
        args.putLong("t", durationInMillis);
        // A null scope is left out of the bundle, so getScreenName falls back to its default name.
        if (scope != null) {
            args.putString("scope", scope);
        }

        args.putBoolean("n", isNarrowDotted);
        args.putBoolean("st", showTarget);
        args.putString("lc", loggingContext);
        args.putBoolean("ac", acceptClick);

        launchTarget.putExtra("b", args);
        // The activity starts in a new task that is cleared of older instances, stays out of
        // recents and opens without an animation.
        launchTarget.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras, so every launch carries the latest bundle.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                addContext.getApplicationContext(), 0, launchTarget, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A failed send is logged and not rethrown, so callers never see the exception.
            pendingIntent.send();
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "launchAssistantConfigHelper", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onNewIntent has called setIntent, this reads the bundle from the latest launch
        // rather than the first one.
        final Bundle ensureIntentReady = getIntent().getBundleExtra("b");

        // without arguments there is nothing to show.
        if (ensureIntentReady == null) {
            finish();
            return;
        }

        setContentView(R.layout.onboarding_helper_how_to_config_assistant);

        final Bundle args;
        // The "si" (scrollToIt) flag also serves as the visibility flag. When it is true, only the
        // layout is set and the cover layer is not configured.
        final boolean isHelperVisible = ensureIntentReady.getBoolean("si");
        helperVisible.set(isHelperVisible);

        if (!isHelperVisible) {
            args = getIntent().getBundleExtra("b");
            if (args != null) {
                final boolean xDrawSide = args.getBoolean("lside");
                final int touchingYPos = args.getInt("y");

                final long visibleForMillis = args.getLong("t");

                final boolean isDotted = args.getBoolean("n");
                final boolean showTarget = args.getBoolean("st");

                final String loggingContext = args.getString("lc");

                final boolean acceptClick = args.getBoolean("ac");

                final CoverExplainHowToConfigAssistantConstraintLayout coverLayer =
                        (CoverExplainHowToConfigAssistantConstraintLayout) findViewById(R.id.cover_layer);
                coverLayer.setVisibility(View.VISIBLE);

                findViewById(R.id.dimmed_background).setVisibility(View.GONE);

                // The cover layer is only configured on API 23 and later; on older versions it is
                // made visible but keeps its defaults.
                if (android.os.Build.VERSION.SDK_INT >= 23) {

                    coverLayer.setXDrawSide(xDrawSide);

                    coverLayer.setDiscreteMode(true);
                    coverLayer.setNarrowPointing(isDotted);
                    if (loggingContext != null) {
                        coverLayer.setLoggingText(loggingContext);
                    }
                    coverLayer.setAcceptClickAnywhereOnLine(acceptClick);

                    coverLayer.startTime = -1;

                    coverLayer.setTouchingYPos(touchingYPos);

                    // Only overrides the x position when the key exists; launchHelper always
                    // writes it.
                    if (args.containsKey("x")) {
                        coverLayer.setTouchingXPos(args.getInt("x"));
                    }
                    coverLayer.setShowTarget(showTarget);

                    // Each resume creates a new task bound to this activity; onPause cancels the
                    // task from the previous resume.
                    autoFinishTask = new FinishTask(this);

                    // The listener receives this activity and the same duration that is passed to
                    // setTimeAnimation below.
                    coverLayer.setHelperLayerListener(new TimedHelperListener(this, visibleForMillis));

                    coverLayer.setTimeAnimation(visibleForMillis);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any content is set, because onResume is the step that calls setContentView.
        AppUtils.setFullscreenImmersive(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent when the activity comes back, so replacing the intent
        // here lets onResume read the new "b" bundle.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Disables fade-in and fade-out transition animation between two activities.
        overridePendingTransition(0, 0);
    }

    @Override
    public String getScreenName() {
        final String scopeName = getScreenScopeName();
        // Example: with no "scope" in the bundle, the name is "GuidingHandNoScope".
        return (scopeName != null) ? scopeName : "GuidingHandNoScope";
    }

    /**
     * Returns null when the intent, the "b" bundle or the "scope" string is missing.
     */
    private String getScreenScopeName() {
        final Intent intent = getIntent();
        if (intent != null){
            final Bundle args = intent.getBundleExtra("b");
            if (args != null) {
                final String scope = args.getString("scope");
                if (scope != null) { return scope; }
            }
        }
        return null;
    }
}
