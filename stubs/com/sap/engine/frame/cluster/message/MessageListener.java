// Stand-in for the application-server host: the receiver of cluster messages on a node.
package com.sap.engine.frame.cluster.message;

public interface MessageListener {
  void receive(int clusterId, int messageType, byte[] message, int offset, int length);
  MessageAnswer receiveWait(int clusterId, int messageType, byte[] message, int offset, int length);
}
