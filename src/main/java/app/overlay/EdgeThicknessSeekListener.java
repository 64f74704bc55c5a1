/*
 * Saves each progress value at once, whether it came from the user or was set in code. The touch
 * start and stop callbacks do nothing, so the thickness is stored continuously while dragging
 * rather than once on release.
 */
package app.overlay;

import android.widget.SeekBar;

import com.dalnonia.dalnonia.EdgeBarControlActivity;

/**
 * Stores the edge bar thickness whenever the EdgeBarControlActivity thickness seek bar moves.
 */
public class EdgeThicknessSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EdgeBarControlActivity activity;

    public EdgeThicknessSeekListener(EdgeBarControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Preferences.setEdgeThickness(activity.getApplicationContext(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
