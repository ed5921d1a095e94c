// Stand-in for the application-server host: notice of the service starting or stopping on another node.
package com.sap.engine.frame.cluster.event;

import com.sap.engine.frame.cluster.ClusterElement;

public interface ServiceEventListener {
  void serviceStarted(ClusterElement element);
  void serviceStopped(ClusterElement element);
}
