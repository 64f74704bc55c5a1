/*
 * Shows a full-screen dialog with a color picker view and, when enabled, a transparent button;
 * whichever the user picks is passed to the listener and the dialog is then dismissed. The
 * constructors store the color with its alpha byte cleared and the transparent flag, and onCreate
 * builds the view from those final fields.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalnonia.dalnonia.ColorPickerView;
import com.dalnonia.dalnonia.R;

/**
 * A dialog for choosing a color.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Listener for when a color has been selected.
     */
    public interface ColorListener {
        /**
         * Executes when a color is selected.
         *
         * @param color The picked color, or {@link Color#TRANSPARENT}
         */
        void onColorPicked(int color);
    }

    public static final String TAG = ColorPickerDialog.class.getSimpleName();
    public final int color;
    public final ColorListener listener;
        public final boolean transparentEnabled;

        public ColorPickerDialog(Context ctx, ColorListener listener, int color) {
            super(ctx);
            // Masking with 0xFFFFFF keeps the RGB bits and zeroes alpha, so 0xFF336699 is stored
            // as 0x00336699, the value the picker later gets as its initial color.
            this.color = color & 0xFFFFFF;
            this.listener = listener;
            // This form always hides the transparent button.
            this.transparentEnabled = false;
        }

        public ColorPickerDialog(Context ctx, ColorListener listener, int color,
                                 boolean transparentEnabled) {
            super(ctx);
            this.color = color & 0xFFFFFF;
            this.listener = listener;
            this.transparentEnabled = transparentEnabled;

        }

        @Override
        @SuppressLint("InflateParams")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.color_picker_dialog_layout, null);
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            view.findViewById(R.id.transparent_button).setVisibility((transparentEnabled)?View.VISIBLE:View.GONE);
            if (transparentEnabled)//transparent click
                view.findViewById(R.id.transparent_button).setOnClickListener((view1)->{
                    // With a null listener a tap neither reports a color nor dismisses, so the
                    // dialog stays open.
                    if (listener != null) {
                        listener.onColorPicked(Color.TRANSPARENT);
                        AppUtils.dismissDialog(this);
                    }
                }
                );
            ColorPickerView picker = (ColorPickerView) view
                    .findViewById(R.id.color_picking_view);
            // If the layout has no picker view, no color listener is attached and only the
            // transparent button can report a choice.
            if (picker != null) {
                    picker.setInitialColor(color);
                picker.setColorListener((colorInt) -> {
                        if (listener != null) {
                            listener.onColorPicked(colorInt);
                            AppUtils.dismissDialog(this);
                        }
                });
            }


            setContentView(view);
            Window window = getWindow();
            // getWindow can return null; otherwise the window fills the screen in both dimensions.
            if(window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
