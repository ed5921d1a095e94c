// Stand-in for the application-server host's remote-call service (P4): a remote call failed.
package com.sap.engine.services.rmi_p4;

public class P4RuntimeException extends RuntimeException {

  public P4RuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
