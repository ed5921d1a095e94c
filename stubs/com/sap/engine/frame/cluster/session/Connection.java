// Stand-in for the application-server host: one client socket connection on a dispatcher node.
package com.sap.engine.frame.cluster.session;

public interface Connection {
  int getConnectionId();
  /** Cluster id of the server node the connection is bound to, 0 if none. */
  int getDestinationId();
  void setDestinationId(int clusterId);
  Object getPrivateData();
  void setPrivateData(Object data);
  Data getRequestData();
  Data getReplyData();
  void startClientRequestReader();
  void dataProcessed();
  void closeConnection();
}
