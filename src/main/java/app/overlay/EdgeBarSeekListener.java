package app.overlay;

import android.widget.SeekBar;

import com.dalnonia.dalnonia.EdgeBarControlActivity;

/**
 * Stores the edge bar position whenever the EdgeBarControlActivity seek bar moves.
 */
public class EdgeBarSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EdgeBarControlActivity activity;

    public EdgeBarSeekListener(EdgeBarControlActivity activity) {
        this.activity = activity;
    }

    /**
     * Writes the preference on every change, including changes not made by the user, because
     * fromUser is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called on every progress change while dragging.
        Preferences.setEdgeYPos(activity.getApplicationContext(), progress);
    }

    /**
     * Nothing needs to happen at drag start or end, since every intermediate position is already
     * stored.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
