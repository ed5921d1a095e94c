// Stand-in for the application-server host: the thread system (tasks run on pooled threads).
package com.sap.engine.frame.core.thread;

public interface ThreadSystem {
  void startThread(Runnable task, boolean system);
  void startThread(Runnable task, boolean system, boolean instantly);
  /** The context of the calling thread. */
  ThreadContext getThreadContext();
}
