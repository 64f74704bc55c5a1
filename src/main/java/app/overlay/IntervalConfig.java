/*
 * An immutable holder for one interval in milliseconds, fixed at construction.
 */
package app.overlay;

public class IntervalConfig {
  public final long intervalMs;
  public IntervalConfig(long i) {
    intervalMs = i;
  }
}
