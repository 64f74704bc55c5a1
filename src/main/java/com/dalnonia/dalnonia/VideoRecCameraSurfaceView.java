/*
 * A GLSurfaceView that always measures to a square whose side comes from a stored preference.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import app.overlay.Preferences;

public class VideoRecCameraSurfaceView extends GLSurfaceView {

    public VideoRecCameraSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int videoRecCamSize = Preferences.getVidRecCamSize(getContext());
        // Replaces the result of super.onMeasure, ignoring the parent's constraints; the size is
        // read again on every measure pass.
        setMeasuredDimension(videoRecCamSize, videoRecCamSize);
    }
}
