/*
 * Loads a play icon drawable once and draws it centred on canvases of any size.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dalnonia.dalnonia.R;

import androidx.appcompat.content.res.AppCompatResources;

    public class PlayIconDrawable {
        public final Drawable icon;

        public PlayIconDrawable(Context context) {
            this.icon = AppCompatResources.getDrawable(context, R.drawable.ic_play_circle_outline_black_24dp);
        }

        public void drawIcon(final Canvas canvas, final int width, final int height) {
            // For example, width 100 and height 200 give bounds 25,75 to 75,125, a 50-pixel square
            // centred at 50,100; a null drawable draws nothing.
            if (icon != null) {
                // Square icon, half the canvas width, centered
                icon.setBounds((width - width / 2) / 2, (height - width / 2) / 2, (width + width / 2) / 2, (height + width / 2) / 2);
                icon.draw(canvas);
            }
        }
    }
