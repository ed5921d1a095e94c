// Stand-in for the application-server host: one node of the cluster.
package com.sap.engine.frame.cluster;

import java.net.InetAddress;

public interface ClusterElement {
  /** 1 = dispatcher, 2 = server node. */
  byte getType();
  int getClusterId();
  /** 0 initial, 2 starting, 3 running, 5 stopping, 6 stopped. */
  byte getState();
  String getName();
  InetAddress getAddress();
}
