/*
 * Stand-in for the application-server host's utility library: a non-reentrant mutual-exclusion
 * lock. acquire() blocks while the lock is held (by any thread, the caller included); release()
 * frees it and may be called by any thread.
 */
package com.sap.engine.lib.util.concurrent;

public class Mutex implements Sync {

  private boolean held = false;

  public synchronized void acquire() throws InterruptedException {
    while (held) {
      wait();
    }
    held = true;
  }

  public synchronized void release() {
    held = false;
    notify();
  }
}
