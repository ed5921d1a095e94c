// Stand-in for the application-server host: the load balancer of a dispatcher node.
package com.sap.engine.frame.cluster.balance;

public interface Loadbalance {
  int registerConsumer(String name, ApplicationDestination destination, String service);
  /** The cluster id of the node for the next client, 0 if none is available. */
  int getLessBusyElement(int consumerId);
  void unregisterConsumer(int consumerId);
}
