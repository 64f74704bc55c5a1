/*
 * Bundles a ready flag, two int arrays and their dimensions with a lock; notEmpty comes from that
 * lock, so awaiting it requires holding lock.
 */
package app.overlay;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SyncBuffer {
  public Condition notEmpty;
  public Lock lock = new ReentrantLock();
  public boolean ready;
  public int[] buffer, spare;
  public int width, height;

  public SyncBuffer() {
    notEmpty = lock.newCondition();
  }
}
