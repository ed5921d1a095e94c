// Stand-in for the application-server host: notice of services and interfaces becoming available in the container.
package com.sap.engine.frame.container.event;

import java.util.Properties;

public interface ContainerEventListener {
  void containerStarted();
  void beginContainerStop();
  void serviceStarted(String serviceName, Object serviceInterface);
  void serviceNotStarted(String serviceName);
  void beginServiceStop(String serviceName);
  void serviceStopped(String serviceName);
  void interfaceAvailable(String interfaceName, Object interfaceImpl);
  void interfaceNotAvailable(String interfaceName);
  void markForShutdown(long timeout);
  boolean setServiceProperty(String key, String value);
  boolean setServiceProperties(Properties properties);
}
