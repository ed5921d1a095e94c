// Stand-in for the application-server host: the client sessions as a server node sees them.
package com.sap.engine.frame.cluster.session;

import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;

public interface ApplicationSessionContext {
  CommunicationConnection getConnection();
  void registerProcessor(ApplicationSessionProcessor processor) throws ListenerAlreadyRegisteredException;
  void unregisterProcessor();
}
