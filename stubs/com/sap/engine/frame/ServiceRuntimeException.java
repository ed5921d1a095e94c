// Stand-in for the application-server host: an unchecked service failure.
package com.sap.engine.frame;

public class ServiceRuntimeException extends RuntimeException {
  public ServiceRuntimeException(Throwable cause) {
    super(cause);
  }
}
