// Stand-in for the application-server host: the view of the cluster nodes from one node.
package com.sap.engine.frame.cluster.monitor;

import com.sap.engine.frame.cluster.ClusterElement;

public interface ClusterMonitor {
  ClusterElement getCurrentParticipant();
  /** null for an unknown id. */
  ClusterElement getParticipant(int clusterId);
  ClusterElement[] getParticipants();
  /** The nodes on which the service is running. */
  ClusterElement[] getServiceNodes();
}
