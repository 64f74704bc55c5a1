/*
 * A layout that is itself shown as a system overlay window and repositions that window after each
 * layout pass. It reads the display size and places the window at the top, offset from the start
 * edge by half of the display width minus a dimension resource. The window is wrap-content,
 * non-focusable and translucent. It uses the application overlay type from Android O and the phone
 * type before that.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;

import app.overlay.AppUtils;

public class FloatingButtonRemoverWrapper extends ConstraintLayout {

    public FloatingButtonRemoverWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final WindowManager wmgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wmgr != null) {
            final Point dim = new Point();
            // dim.x is then used as the display width.
            AppUtils.getRealMetrics(wmgr, dim);
            final int typeOverlayOrAppropriate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams paramsButtonRemover = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    typeOverlayOrAppropriate,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            paramsButtonRemover.gravity = Gravity.TOP | Gravity.START;
            int widthFloatingButtonRemoverHalf = getResources().getDimensionPixelSize(R.dimen.floating_button_remover_width);
            int widthFloatingButtonRemoverTop = getResources().getDimensionPixelSize(R.dimen.floating_button_remover_width_top);
            // For example, a 1080-pixel width and a 200-pixel dimension give x = 440.
            paramsButtonRemover.x = (dim.x - widthFloatingButtonRemoverHalf) / 2; // may even be neg.
            paramsButtonRemover.y = widthFloatingButtonRemoverTop; // may even be neg.
            // updateViewLayout requires this view to be added to the same WindowManager already;
            // otherwise it throws.
            wmgr.updateViewLayout(this, paramsButtonRemover);
        }
    }

}
