// Stand-in for the application-server host's remote-call service (P4): one call as its skeleton
// sees it, the arguments to read and the stream for the result.
package com.sap.engine.services.rmi_p4;

public interface Dispatch {
  P4ObjectInput getInputStream();
  P4ObjectOutput getOutputStream();
}
