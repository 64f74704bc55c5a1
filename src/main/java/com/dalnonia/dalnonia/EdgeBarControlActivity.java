/*
 * Fullscreen settings screen for the edge bar. It loads stored values into a colour picker and
 * three seek bars, and passes later changes to listeners and to Preferences. A remove button calls
 * ScreenshotCaptureService.launchEdgeOnce and closes the screen. createPendingIntent builds an
 * intent that opens this screen in a fresh task kept out of recents.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.SeekBar;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.BrightnessSeekListener;
import app.overlay.EdgeBarSeekListener;
import app.overlay.EdgeThicknessSeekListener;
import app.overlay.Preferences;

public class EdgeBarControlActivity extends BaseScreenActivity {

    @Override
    public String getScreenName() {
        return "EdgeBarControlActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setFullscreenImmersive(this);

        setContentView(R.layout.edge_bar_control_layout);

        final Activity act = this;

        AppUtils.setClickListenerWithLog(findViewById(R.id.remove_button), "ec_rem_btn", view -> {
            ScreenshotCaptureService.launchEdgeOnce(act);
            finish();
        });

        ((ColorPickerView)findViewById(R.id.color_picker)).setColorListener(color -> {

            // The picked colour is logged as hex and then saved.
            Analytics.logValue(act, "edgeBarColor", Integer.toHexString(color));
            Preferences.setEdgeColor(this, color);
        });

        SeekBar sbPos = findViewById(R.id.seek_bar_position);
        tintSeekBar(sbPos);
        sbPos.setProgress(Preferences.getEdgeYPos(getApplicationContext()));

        sbPos.setOnSeekBarChangeListener(new EdgeBarSeekListener(this));

        SeekBar sbSize = findViewById(R.id.seek_bar_size);
        tintSeekBar(sbSize);
        // Size and thickness are stored as strings; a missing value falls back to 60 or 100, and a
        // non-numeric one makes parseInt throw.
        String sizeStr = Preferences.getPref(getApplicationContext(), "edge_size");
        sbSize.setProgress(sizeStr == null ? 60 : Integer.parseInt(sizeStr));
        sbSize.setOnSeekBarChangeListener(new BrightnessSeekListener(this));

        SeekBar sbThickness = findViewById(R.id.seek_bar_thickness);
        tintSeekBar(sbThickness);
        String thicknessStr = Preferences.getPref(getApplicationContext(), "edge_thickness");
        sbThickness.setProgress(thicknessStr == null ? 100 : Integer.parseInt(thicknessStr));
        sbThickness.setOnSeekBarChangeListener(new EdgeThicknessSeekListener(this));
    }

    /**
     * White SRC_IN filters recolour both the track and the thumb opaque white while keeping their
     * shapes.
     */
    public final void tintSeekBar(SeekBar bar){
        bar.getProgressDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        bar.getThumb().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
    }

    public static PendingIntent createPendingIntent(Context context){

        Intent shareIntent = new Intent(Intent.ACTION_SEND, null, context.getApplicationContext(), EdgeBarControlActivity.class);

        // CLEAR_TASK combined with NEW_TASK replaces any task already showing this screen.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        long now = System.currentTimeMillis();

        // The current time truncated to int is used as the request code, so calls in different
        // milliseconds get separate PendingIntents; FLAG_UPDATE_CURRENT refreshes one whose
        // request code and intent match.
        PendingIntent result = PendingIntent.getActivity(context.getApplicationContext(), (int)now,
                shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return result;
    }
}
