// Stand-in for the application-server host: the kernel facade of a node.
package com.sap.engine.frame.core;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.monitor.CoreMonitor;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ThreadSystem;

public interface CoreContext {
  ThreadSystem getThreadSystem();
  PoolContext getPoolContext();
  LockingContext getLockingContext();
  ConfigurationHandlerFactory getConfigurationHandlerFactory();
  CoreMonitor getCoreMonitor();
}
