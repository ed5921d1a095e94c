// Stand-in for the application-server host's remote-call service (P4): the generated server side
// of a remote object, which reads a call's arguments, calls the object and writes the result.
package com.sap.engine.services.rmi_p4;

import java.rmi.Remote;

public interface Skeleton {
  /** opnum indexes the operations as the stub lists them. */
  void dispatch(Remote remote, Dispatch call, int opnum) throws Exception;
}
