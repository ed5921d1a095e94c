// Stand-in for the application-server host: the message channel between the services of the cluster nodes.
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterException;

public interface MessageContext {
  void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException;
  void unregisterListener();
  /** Delivers to the listener of node clusterId, in order, on another thread. */
  void send(int clusterId, int messageType, byte[] message, int offset, int length) throws ClusterException;
  /** clusterId 0 sends to every other node of the given element type. */
  void send(int clusterId, byte elementType, int messageType, byte[] message, int offset, int length) throws ClusterException;
  MessageAnswer sendAndWaitForAnswer(int clusterId, int messageType, byte[] message, int offset, int length, long timeout) throws ClusterException;
  MultipleAnswer sendAndWaitForAnswer(int clusterId, byte elementType, int messageType, byte[] message, int offset, int length, long timeout) throws ClusterException, PartialResponseException;
}
