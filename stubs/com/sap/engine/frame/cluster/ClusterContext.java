// Stand-in for the application-server host: the cluster facade of a node (monitor, messages, sessions, load balancing).
package com.sap.engine.frame.cluster;

import com.sap.engine.frame.cluster.balance.Loadbalance;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.cluster.session.ApplicationSessionContext;
import com.sap.engine.frame.cluster.session.CommunicationSessionContext;

public interface ClusterContext {
  ApplicationSessionContext getApplicationSessionContext();
  ClusterMonitor getClusterMonitor();
  CommunicationSessionContext getCommunicationSessionContext();
  Loadbalance getLoadbalanceContext();
  MessageContext getMessageContext();
}
