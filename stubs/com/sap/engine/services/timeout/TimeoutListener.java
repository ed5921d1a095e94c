// Stand-in for the application-server host: a listener of the timeout service.
package com.sap.engine.services.timeout;

public interface TimeoutListener {
  /** true lets timeout() run. */
  boolean check();
  void timeout();
}
