// Stand-in for the application-server host: the lifecycle of a service on a dispatcher node, started and stopped by the host.
package com.sap.engine.frame;

import java.util.Properties;

public interface CommunicationServiceFrame {
  void start(CommunicationServiceContext context) throws ServiceException;
  void stop();
  boolean changeProperties(Properties properties);
}
