/*
 * Reacts to the end of the balloon's transition by moving the help screen on to its next state. It
 * does nothing once the activity is finishing. Otherwise it always shows the demo video wrapper,
 * and it shows both speaker views only when the activity reports localized audio.
 */
package app.overlay;

import android.transition.Transition;
import android.transition.TransitionListenerAdapter;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintSet;

import com.dalnonia.dalnonia.BalloonPressOneSecConstraintLayout;
import com.dalnonia.dalnonia.PleaseHoldHomeButtonActivity;
import com.dalnonia.dalnonia.R;

/**
 * Continues the "please hold the home button" sequence once the balloon transition ends: the balloon
 * counts as shown, the demo video overlay appears, and the speaker buttons appear when there is
 * localized audio.
 */
public class OverlayTransitionListener extends TransitionListenerAdapter {
    public final PleaseHoldHomeButtonActivity activity;
    public final ConstraintSet constraintSet;
    public final BalloonPressOneSecConstraintLayout balloon;

    public OverlayTransitionListener(PleaseHoldHomeButtonActivity activity, ConstraintSet constraintSet,
                                     BalloonPressOneSecConstraintLayout balloon) {
        this.activity = activity;
        this.constraintSet = constraintSet;
        this.balloon = balloon;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // A transition can end after the user has left; the state and views of a finishing
        // activity are left alone.
        if (activity.isFinishing()) {
            return;
        }
        // balloonShown is set before any view changes, so it holds even when no localized audio
        // exists.
        activity.balloonShown = true;
        activity.findViewById(R.id.demo_video_container_wrapper).setVisibility(View.VISIBLE);
        if (PleaseHoldHomeButtonActivity.hasLocalizedAudio(activity)) {
            // The balloon's children follow its ConstraintSet, so the speaker is shown through it.
            constraintSet.setVisibility(R.id.speak, View.VISIBLE);
            // applyTo must follow the visibility change, because the ConstraintSet only records it
            // until it is applied to the balloon.
            constraintSet.applyTo(balloon);
            // The two speaker views are always shown together, and only when localized audio
            // exists.
            activity.findViewById(R.id.speak_video).setVisibility(View.VISIBLE);
        }
    }
}
