// Stand-in for the application-server host: the timeout service ("timeout" in the object registry).
package com.sap.engine.services.timeout;

public interface TimeoutManager {
  /** First call after delay ms, then every repeat ms (repeat <= 0: once). */
  void registerTimeoutListener(TimeoutListener listener, long delay, long repeat);
  void unregisterTimeoutListener(TimeoutListener listener);
}
