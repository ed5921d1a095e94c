// Stand-in for the application-server host: the receiver of client connection events on a dispatcher node.
package com.sap.engine.frame.cluster.session;

public interface CommunicationSessionProcessor {
  void initialize(Connection connection, ConnectionMonitor monitor);
  void fail(Connection connection, ConnectionMonitor monitor);
  /** Client data is ready in connection.getRequestData(). */
  void parseRequest(Connection connection, ApplicationConnection application, ClientConnection client);
  /** A server reply is ready in connection.getReplyData(). */
  void parseReply(Connection connection, ApplicationConnection application, ClientConnection client);
}
