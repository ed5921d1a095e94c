/*
 * Stand-in for the application-server host's utility library: a lock that is acquired and
 * released explicitly.
 */
package com.sap.engine.lib.util.concurrent;

public interface Sync {

  void acquire() throws InterruptedException;

  void release();
}
