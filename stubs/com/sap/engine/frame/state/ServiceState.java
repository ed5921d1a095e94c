// Stand-in for the application-server host: the state and registrations of a service on a node.
package com.sap.engine.frame.state;

import com.sap.engine.frame.cluster.event.ServiceEventListener;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.container.event.ContainerEventListener;
import java.util.Properties;
import java.util.Set;

public interface ServiceState {
  /** The service properties. */
  Properties getProperties();
  void registerServiceEventListener(ServiceEventListener listener) throws ListenerAlreadyRegisteredException;
  void unregisterServiceEventListener();
  /** The listener hears of the interfaces named in names. */
  void registerContainerEventListener(int mask, Set names, ContainerEventListener listener);
  void unregisterContainerEventListener();
  void registerManagementInterface(ManagementInterface managementInterface);
  void unregisterManagementInterface();
  void unregisterClusterEventListener();
}
