// Stand-in for the application-server host: the channel from a dispatcher to the server nodes.
package com.sap.engine.frame.cluster.session;

import com.sap.engine.frame.cluster.ClusterException;

public interface ApplicationConnection {
  /** Forwards a request of the client connection to the server node it is bound to. */
  void send(Connection connection, byte[] data, int offset, int length) throws ClusterException;
}
