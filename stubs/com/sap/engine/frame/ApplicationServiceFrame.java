// Stand-in for the application-server host: the lifecycle of a service on a server node, started and stopped by the host.
package com.sap.engine.frame;

public interface ApplicationServiceFrame {
  void start(ApplicationServiceContext context) throws ServiceException;
  void stop();
}
