// Stand-in for the application-server host: the receiver of client requests on a server node.
package com.sap.engine.frame.cluster.session;

public interface ApplicationSessionProcessor {
  void request(int dispatcherId, int connectionId, byte[] request, int offset, int length);
}
