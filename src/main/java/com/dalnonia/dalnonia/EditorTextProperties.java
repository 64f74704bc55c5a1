/*
 * Compound editing row that inflates edit_text_line into itself: a caption taken from the
 * lineCaption attribute, a text field, size plus and minus buttons, and text and background colour
 * buttons. User actions reach a single EditorTextPropertiesListener: edits through a TextWatcher,
 * size steps through RepeatTouchHandler, and colours through ColorPickerDialog. The setters only
 * update the field. The background colour is kept as a tag on the field so the background dialog
 * can open on it.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.AppUtils;
import app.overlay.ColorPickerDialog;
import app.overlay.TimerService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class EditorTextProperties extends ConstraintLayout {

    public static final String TAG = EditorTextProperties.class.getSimpleName();

    public interface EditorTextPropertiesListener {
        /**
         * Receives +1 from the plus button and -1 from the minus button.
         */
        void onSizeStep(int direction);
        void onTextColorChanged(int color);
        void onBackgroundColorChanged(int color);
        void onTextEdited(Editable text);
    }

    /**
     * May be null; each callback site checks it before use.
     */
    public EditorTextPropertiesListener listener = null;

    public void setText(CharSequence text){
        ((AppCompatEditText)container.findViewById(R.id.edit_line)).setText(text);
    }

    public void setTextColor(int color){
        ((AppCompatEditText)container.findViewById(R.id.edit_line)).setTextColor(color);
    }

    /**
     * Only stored for the next background dialog; nothing is drawn with it here.
     */
    public void setCurrentBackgroundColor(int color){
        ((AppCompatEditText)container.findViewById(R.id.edit_line)).setTag(R.id.tag_background_color, color);
    }

    public void setEditorTextPropertiesListener(EditorTextPropertiesListener listener){
        this.listener = listener;
    }

    /**
     * Inflating with this as root returns this layout, so container is the view holding the
     * inflated children.
     */
    public final ViewGroup container;

    public final RepeatTouchHandler plusRepeater;
    public final RepeatTouchHandler minusRepeater;

    /**
     * Turns a press on a size button into one step on release, plus repeated steps while the
     * button is held.
     */
    public static class RepeatTouchHandler {

        public final int step;

        public RepeatTouchHandler(int step) {
            this.step = step;
        }

        /**
         * The task scheduled for the current press, or null when none is running.
         */
        public RepeatTask repeatTask;

        public static class RepeatTask extends TimerTask {

            public final int step;
            /**
             * Weak so that a scheduled task does not keep the listener alive.
             */
            public final WeakReference<EditorTextPropertiesListener> listenerRef;

            public RepeatTask(int step, WeakReference<EditorTextPropertiesListener> listenerRef) {
                this.step = step;
                this.listenerRef = listenerRef;
            }

            @Override
            public void run() {

                // The task cancels itself once the screen is off, which ends the repeats.
                if (UserPresenceReceiver.isScreenOff()) {

                    cancel();
                    return;
                }

                EditorTextPropertiesListener l = listenerRef.get();
                if (l == null) { return; }

                l.onSizeStep(step);
            }
        }

        /**
         * Every event except MOVE cancels the pending repeat, so UP and CANCEL stop it and a new
         * DOWN never leaves two running. DOWN schedules steps at 300 ms and then every 50 ms, and
         * UP adds one more step; a quick tap gives one step, and a one-second hold gives about 15
         * repeats plus one on release.
         */
        public boolean onTouch(MotionEvent event, WeakReference<EditorTextPropertiesListener> listenerRef) {

            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                if (repeatTask != null) {
                    repeatTask.cancel();
                    repeatTask = null;
                }
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    repeatTask = new RepeatTask(step, listenerRef);
                    TimerService.timer.schedule(repeatTask, 300, 50);
                    break;

                case MotionEvent.ACTION_UP:
                    if (listenerRef.get() != null) {
                        listenerRef.get().onSizeStep(step);
                    }
            }

            // Returning false lets the button keep its normal touch handling.
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public EditorTextProperties(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.EditorTextProperties,
                0, 0);

        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.edit_text_line, this);
        this.container = container;

        try {
            ta.getString(0);
            ((AppCompatTextView)(container.findViewById(R.id.line_caption))).setText(ta.getString(R.styleable.EditorTextProperties_lineCaption));

        } finally {
            // Recycling in finally releases the TypedArray even if setting the caption throws.
            ta.recycle();
        }

        ((AppCompatEditText)container.findViewById(R.id.edit_line)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (listener != null) {
                    listener.onTextEdited(editable);
                }
            }
        });

        plusRepeater = new RepeatTouchHandler(1);
        minusRepeater = new RepeatTouchHandler(-1);

        // A weak reference is built on each event from the listener set at that moment, so a
        // listener changed later is used from the next press on.
        container.findViewById(R.id.button_line_plus_size).setOnTouchListener(
                (view, event) -> plusRepeater.onTouch(event, new WeakReference<>(listener)));

        container.findViewById(R.id.button_line_minus_size).setOnTouchListener(
                (view, event) -> minusRepeater.onTouch(event, new WeakReference<>(listener)));

        container.findViewById(R.id.button_line_color).setOnClickListener(view -> {
            showTextColorDialog();
        });

        container.findViewById(R.id.button_line_text_background_color).setOnClickListener(_view -> {

            showBackgroundColorDialog();
        });
    }

    public final void showBackgroundColorDialog() {

        // An unset tag defaults to colour 0.
        Integer color = (Integer)((AppCompatEditText)container.findViewById(R.id.edit_line)).getTag(R.id.tag_background_color);
        int crntColor = color == null ? 0 : color;

        // The picked background colour goes only to the listener; the tag keeps its old value
        // until setCurrentBackgroundColor is called.
        ColorPickerDialog pickerDialog = new ColorPickerDialog(getContext(), pickedColor -> {
            if (listener != null) {
                listener.onBackgroundColorChanged(pickedColor);
            }

        }, crntColor);

        AppUtils.showDialogSafe(pickerDialog, null);

        Window window = pickerDialog.getWindow();

        if (window != null) {
            // Clearing these flags lets the dialog window take focus and keyboard input; it is
            // then made full width.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Unlike the background dialog, this applies the picked colour to the field before notifying
     * the listener.
     */
    public final void showTextColorDialog(){

        final AppCompatEditText editor = (AppCompatEditText)container.findViewById(R.id.edit_line);
        int crntColor = editor.getCurrentTextColor();

        ColorPickerDialog pickerDialog = new ColorPickerDialog(getContext(), pickedColor -> {
            editor.setTextColor(pickedColor);
            if (listener != null) {
                listener.onTextColorChanged(pickedColor);
            }

        }, crntColor);

        AppUtils.showDialogSafe(pickerDialog, null);

        Window window = pickerDialog.getWindow();

        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
