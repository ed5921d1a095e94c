// Stand-in for the application-server host: the runtime handle the host gives a server-node service when it starts it.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.CoreContext;

public interface ApplicationServiceContext {
  ClusterContext getClusterContext();
  ServiceContainerContext getContainerContext();
  CoreContext getCoreContext();
}
