// Stand-in for the application-server host: the channel from a dispatcher to its clients.
package com.sap.engine.frame.cluster.session;

public interface ClientConnection {
  /** Writes to the client socket of the connection. */
  void send(Connection connection, byte[] data, int offset, int length);
}
