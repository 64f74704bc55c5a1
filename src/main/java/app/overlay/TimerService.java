/*
 * Exposes one shared java.util.Timer, whose single background thread runs scheduled tasks one
 * after another, so a slow task delays the ones behind it.
 */
package app.overlay;

import java.util.Timer;

/**
 * Holds the one timer of the app that runs the delayed and repeated TimerTasks. Its thread is a
 * daemon, so it never keeps the process alive.
 */
public class TimerService {
    public static Timer timer = new Timer("TimerService", true);

    public static Timer getTimer() {
        return timer;
    }
}
