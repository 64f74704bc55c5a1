/*
 * Touch listener that hands each touch on a view to OnBoardingPagerAdapter.clampCheckboxTouch,
 * together with its checkbox.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxTouchListener implements View.OnTouchListener {
    public final CheckBox checkBox;

    public CheckBoxTouchListener(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        OnBoardingPagerAdapter.clampCheckboxTouch(this.checkBox, v, event);
        // Returning false leaves the event unconsumed, so the view's normal touch and click
        // handling still runs.
        return false;
    }
}
