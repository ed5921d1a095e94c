// Stand-in for the application-server host's remote-call service (P4): an exported remote object
// and the base of the generated skeletons. It holds the object the calls go to; a stub connected
// to it (StubBase.connect) calls that object directly or, through the skeleton, with its
// arguments and result serialized.
package com.sap.engine.services.rmi_p4;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

public class P4RemoteObject implements StubImpl {

  private volatile Remote delegate;

  /** Exports the object; null withdraws it. */
  public void setDelegate(Remote delegate) {
    this.delegate = delegate;
  }

  public Remote delegate() throws NoSuchObjectException {
    Remote target = delegate;
    if (target == null) {
      throw new NoSuchObjectException("No object exported");
    }
    return target;
  }

  /** The signature must be one of a public method of the object, as "name(type,type[])". */
  public void checkPermission(String signature) {
    Remote target = delegate;
    Method[] methods = target == null ? new Method[0] : target.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      StringBuffer text = new StringBuffer(methods[i].getName()).append('(');
      Class[] types = methods[i].getParameterTypes();
      for (int j = 0; j < types.length; j++) {
        text.append(j == 0 ? "" : ",").append(types[j].getTypeName());
      }
      if (text.append(')').toString().equals(signature)) {
        return;
      }
    }
    throw new P4RuntimeException("No operation " + signature, null);
  }
}
