// Stand-in for the application-server host: the client sockets of a dispatcher node.
package com.sap.engine.frame.cluster.session;

import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import java.io.IOException;

public interface CommunicationSessionContext {
  void openServerSocket(int port, String options) throws IOException;
  void closeServerSocket(int port);
  void registerProcessor(CommunicationSessionProcessor processor) throws ListenerAlreadyRegisteredException;
  void unregisterProcessor();
}
