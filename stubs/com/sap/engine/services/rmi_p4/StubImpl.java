// Stand-in for the application-server host's remote-call service (P4): the exported object a stub
// is connected to.
package com.sap.engine.services.rmi_p4;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

public interface StubImpl {
  /** The object the calls go to; NoSuchObjectException if there is none. */
  Remote delegate() throws NoSuchObjectException;
  /** Throws P4RuntimeException if the object offers no operation of that signature. */
  void checkPermission(String signature);
}
