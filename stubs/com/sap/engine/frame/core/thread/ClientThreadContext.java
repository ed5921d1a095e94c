// Stand-in for the application-server host: the context of a thread that works for a client.
package com.sap.engine.frame.core.thread;

public interface ClientThreadContext extends ThreadContext {
  /** "security" gives the thread's security context object. */
  Object getContextObject(String name);
}
