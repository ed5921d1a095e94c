/*
 * Stand-in for the application-server host's utility library: the wall-clock time in
 * microseconds since 1970, never going backwards within the process.
 */
package com.sap.engine.lib.time;

public class SystemTime {

  private static final long BASE_MICROS = System.currentTimeMillis() * 1000L;
  private static final long BASE_NANOS = System.nanoTime();

  public static long currentTimeMicros() {
    return BASE_MICROS + (System.nanoTime() - BASE_NANOS) / 1000L;
  }
}
