// Stand-in for the application-server host: notice of services and interfaces becoming available in the container.
package com.sap.engine.frame.container.event;

public interface ContainerEventListener {
  void interfaceAvailable(String interfaceName, Object interfaceImpl);
}
