/*
 * Runnable that drives a fling on the renderer. Each run moves to a position computed from elapsed
 * time, then reposts itself on the renderer's animation handler every 16 ms while
 * renderer.flinging stays true.
 */
package app.overlay;

import android.os.SystemClock;

import com.dalnonia.dalnonia.DalnoniaRenderer;

public class FlingAnimation implements Runnable {
    public final DalnoniaRenderer renderer;
    public final float startX;
    public final float startY;
    public final long startMs;
    public final float initialVelocityX;
    public final float initialVelocityY;
    public final float durationSec;
    public final float acceleration;

    public FlingAnimation(DalnoniaRenderer renderer, final float startX, final float startY,
                          final long startMs,
                          final float initialVelocityX, final float initialVelocityY, final float durationSec, final float acceleration) {
        this.renderer = renderer;
        this.startX = startX;
        this.startY = startY;
        this.startMs = startMs;
        this.initialVelocityX = initialVelocityX;
        this.initialVelocityY = initialVelocityY;
        this.durationSec = durationSec;
        this.acceleration = acceleration;
    }

    @Override
    public void run() {
        if (renderer.flinging) {
            // Each axis follows start + acceleration*t*t - velocity*t, and stays at its start when
            // its velocity is zero. For example, velocity 1000, acceleration 200 and t 0.5 s give
            // 50 - 500, so x = startX - 450.
            final float elapsedSec = (SystemClock.elapsedRealtime() - startMs) / 1000f;
            final float x = startX + (initialVelocityX == 0f ? 0f
                    : acceleration * elapsedSec * elapsedSec + -initialVelocityX * elapsedSec);
            final float y = startY + (initialVelocityY != 0f
                    ? -initialVelocityY * elapsedSec + acceleration * elapsedSec * elapsedSec : 0f);
            // Past durationSec the fling ends through onFlingFinished; if moveTo rejects a
            // position, flinging stops without that callback.
            if (elapsedSec > durationSec) {
                renderer.moving = false;
                renderer.onFlingFinished();
                renderer.flinging = false;
            } else if (!renderer.moveTo(x, y)) {
                renderer.flinging = false;
            }
        }
        // Keep animating at roughly 60 fps while the fling is active
        if (renderer.flinging) {
            DalnoniaRenderer.animationHandler(renderer).postDelayed(this, 16);
        }
    }
}
