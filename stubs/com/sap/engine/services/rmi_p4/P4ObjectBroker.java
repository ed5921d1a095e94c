// Stand-in for the application-server host's remote-call service (P4): the broker of one JVM. It
// makes the exceptions of failed calls, writes the call log to the trace and checks the type of
// the objects a call hands over.
package com.sap.engine.services.rmi_p4;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

public class P4ObjectBroker {

  /** Severity of the call log. */
  public static int debug = Severity.DEBUG;

  private static final P4ObjectBroker BROKER = new P4ObjectBroker();
  private static final Location TRACER = Location.getLocation("com.sap.engine.services.rmi_p4");

  public static P4ObjectBroker init() {
    return BROKER;
  }

  /** The only kind used, 1, is a P4RuntimeException with the message key and the cause. */
  public Exception getException(int kind, String key, Throwable cause) {
    return new P4RuntimeException(key, cause);
  }

  public void log(Object message, int severity) {
    if (message instanceof Throwable) {
      TRACER.logThrowable(severity, null, "P4 call", (Throwable) message);
    } else {
      TRACER.logT(severity, null, String.valueOf(message));
    }
  }

  /** In one JVM every object is already of its own type: it is returned if it has the type. */
  public Object narrow(Object object, Class type) {
    if (object == null || type.isInstance(object)) {
      return object;
    }
    throw new ClassCastException(object.getClass().getName() + " is not a " + type.getName());
  }
}
