/*
 * Seek bar listener that saves each progress value as the edge size; the touch start and stop
 * callbacks do nothing.
 */
package app.overlay;

import android.widget.SeekBar;

import com.dalnonia.dalnonia.EdgeBarControlActivity;

/**
 * Stores the edge bar size whenever the EdgeBarControlActivity size seek bar moves.
 */
public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EdgeBarControlActivity activity;

    public BrightnessSeekListener(EdgeBarControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saved on every change, including ones not made by the user, since fromUser is ignored.
        Preferences.setEdgeSize(activity.getApplicationContext(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
