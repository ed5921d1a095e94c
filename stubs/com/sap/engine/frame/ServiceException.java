// Stand-in for the application-server host: the checked failure of a service start.
package com.sap.engine.frame;

public class ServiceException extends Exception {
  public ServiceException(Throwable cause) {
    super(cause);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
