/*
 * Stand-in for the application-server host's utility library: writes a throwable with its stack
 * trace to a trace location.
 */
package com.sap.engine.lib.logging;

import com.sap.tc.logging.Location;

public class LoggingHelper {

  public static void traceThrowable(int severity, Location location, String method, Throwable thrown) {
    location.logThrowable(severity, method, String.valueOf(thrown), thrown);
  }
}
