/*
 * Two process-wide millisecond values, 3000 and 5000 by default, held in AtomicLongs so any thread
 * can read or replace them without a lock.
 */
package app.overlay;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How long, in milliseconds, ElapsedTimer waits for a newer projection frame before the parked
 * one is delivered; API 23+ and older devices have separate values.
 */
public class TimeoutSettings {
    public static final AtomicLong api23Timeout = new AtomicLong(3000L);
    public static final AtomicLong legacyTimeout = new AtomicLong(5000L);
}
