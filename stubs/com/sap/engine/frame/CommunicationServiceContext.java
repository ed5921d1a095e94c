// Stand-in for the application-server host: the runtime handle the host gives a dispatcher-node service when it starts it.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ServiceContainerContext;

public interface CommunicationServiceContext {
  ClusterContext getClusterContext();
  ServiceContainerContext getContainerContext();
}
