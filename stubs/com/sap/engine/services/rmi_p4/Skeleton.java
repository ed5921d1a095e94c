// Stand-in for the application-server host's remote-call service (P4): the generated server side
// of a remote object, which reads a call's arguments, calls the object and writes the result.
package com.sap.engine.services.rmi_p4;

import java.rmi.Remote;
import java.rmi.server.Operation;

public interface Skeleton {
  Operation[] getOperations();
  String[] getImplemntsObjects();
  /** opnum indexes getOperations(). */
  void dispatch(Remote remote, Dispatch call, int opnum) throws Exception;
}
