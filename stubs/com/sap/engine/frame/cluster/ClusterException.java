// Stand-in for the application-server host: a failed delivery between cluster nodes.
package com.sap.engine.frame.cluster;

public class ClusterException extends Exception {
  public ClusterException(String message) {
    super(message);
  }
}
