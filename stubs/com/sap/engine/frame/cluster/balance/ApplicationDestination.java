// Stand-in for the application-server host: the server nodes a load-balancing consumer chooses from.
package com.sap.engine.frame.cluster.balance;

public class ApplicationDestination {
  private int[] clusterIds;

  public ApplicationDestination(int[] clusterIds) {
    this.clusterIds = clusterIds;
  }

  public int[] getClusterIds() {
    return clusterIds;
  }
}
