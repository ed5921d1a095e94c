// Stand-in for the application-server host: the lifecycle of a service on a server node, started and stopped by the host.
package com.sap.engine.frame;

import java.util.Properties;

public interface ApplicationServiceFrame {
  void start(ApplicationServiceContext context) throws ServiceException;
  void stop();
  /** The changed service properties, given while the service runs. */
  boolean changeProperties(Properties properties);
}
