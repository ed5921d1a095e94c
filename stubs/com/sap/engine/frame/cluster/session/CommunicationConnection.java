// Stand-in for the application-server host: the channel from a server node back to the dispatchers.
package com.sap.engine.frame.cluster.session;

import com.sap.engine.frame.cluster.ClusterException;

public interface CommunicationConnection {
  /** Sends a reply to client connection connectionId of dispatcher dispatcherId. */
  void send(int dispatcherId, int connectionId, byte[] data, int offset, int length) throws ClusterException;
}
