// Stand-in for the application-server host: the timeout service on a java.util.Timer. At each
// due time the listener's check() is asked and, if it agrees, its timeout() runs.
package com.sap.engine.services.timeout;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TimerTimeoutManager implements TimeoutManager {

  private final Timer timer = new Timer("host-timeout", true);
  private final HashMap tasks = new HashMap();

  /** A listener registered again replaces its earlier registration. */
  public synchronized void registerTimeoutListener(final TimeoutListener listener, long delay, final long repeat) {
    unregisterTimeoutListener(listener);
    TimerTask task = new TimerTask() {
      public void run() {
        if (repeat <= 0) {
          synchronized (TimerTimeoutManager.this) {
            if (tasks.get(listener) == this) {
              tasks.remove(listener);
            }
          }
        }
        try {
          if (listener.check()) {
            listener.timeout();
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    };
    tasks.put(listener, task);
    if (repeat > 0) {
      timer.schedule(task, Math.max(0, delay), repeat);
    } else {
      timer.schedule(task, Math.max(0, delay));
    }
  }

  public synchronized void unregisterTimeoutListener(TimeoutListener listener) {
    TimerTask task = (TimerTask) tasks.remove(listener);
    if (task != null) {
      task.cancel();
    }
  }
}
