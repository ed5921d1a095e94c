// Stand-in for the application-server host: the context of a thread.
package com.sap.engine.frame.core.thread;

public interface ThreadContext {
}
