/*
 * Reveals a TextView's text one character per tick, either by bolding a growing prefix or by
 * recoloring a growing prefix from transparent back to the view's original color. start() spreads
 * the requested time over the characters and schedules the task on the shared timer. Each run()
 * rebuilds a span over the first tick characters and posts setText to the main looper, because
 * run() executes on the timer's thread. Once every character is covered the task cancels itself
 * and calls onFinish on that same timer thread, not on the main thread.
 */
package app.overlay;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class BlinkingText extends TimerTask {
    /**
     * Held weakly, so a still-scheduled task does not keep the view reachable; once the reference
     * is cleared, run() cancels the task.
     */
    public final WeakReference<TextView> viewRef;
    public final Runnable onFinish;
    public final boolean bold;
    public final String text;
    public final int color;

    /**
     * Count of characters covered on the next run; it goes from 0 to the text length, so a text of
     * n characters takes n + 1 runs.
     */
    public int tick = 0;
    public final Handler mainHandler;

    public static BlinkingText start(TextView view, long msOnScreen, boolean bold, Runnable onFinish) {
        int len = view.getText().length();
        // Returns null, without scheduling anything or calling onFinish, for an empty text or a
        // zero duration, so callers must allow for null.
        if ((len == 0) || msOnScreen == 0)
            return null;

        // Integer division, e.g. 2000 ms over 8 characters gives a 250 ms delay and period.
        long intervalMs = msOnScreen / len;

        BlinkingText blinkingText = new BlinkingText(view, bold, onFinish);

        TimerService.timer.schedule(blinkingText, intervalMs, intervalMs);

        return blinkingText;
    }

    public BlinkingText(TextView view, boolean bold, Runnable onFinish) {
        this.viewRef = new WeakReference<>(view);
        this.onFinish = onFinish;
        this.bold = bold;

        // The text and color are captured before the view is made transparent, so run() can paint
        // each revealed character in the original color.
        text = view.getText().toString();
        color = view.getCurrentTextColor();

        if (!bold) {
            view.setTextColor(Color.TRANSPARENT);
        }

        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Covers the whole current text with a transparent color span; it is independent of any
     * running task.
     */
    public static void hideText(TextView view) {

        SpannableString spannableString = new SpannableString(view.getText());

        spannableString.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                0,
                view.getText().length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        view.setText(spannableString);
    }

    @Override
    public void run() {

        TextView view = viewRef.get();
        if (view == null) {
            cancel();
            return;
        }


        // Built from the captured text on every tick, so spans from earlier ticks never pile up.
        SpannableString spannableString = new SpannableString(text);

        if (bold) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    0,
                    tick,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            spannableString.setSpan(new ForegroundColorSpan(color),
                    0,
                    tick,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        mainHandler.post(() -> view.setText(spannableString));

        tick++;



        // With a 4-character text, ticks 0 to 4 run, the last one covering all 4 characters; tick
        // then becomes 5, which is greater than 4, so the task stops.
        if (tick > text.length()) {

            cancel();

            if (onFinish != null)
                onFinish.run();

        }
    }}
