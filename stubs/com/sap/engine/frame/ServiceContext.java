// Stand-in for the application-server host: the service context of a node (core, cluster, container contexts and service state).
package com.sap.engine.frame;

import com.sap.engine.frame.state.ServiceState;

public interface ServiceContext extends ApplicationServiceContext {
  ServiceState getServiceState();
}
