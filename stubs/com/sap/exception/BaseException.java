/*
 * Stand-in for the application-server host's exception library: the host's checked base
 * exception.
 */
package com.sap.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BaseException extends Exception implements IBaseException {

  public BaseException() {
  }

  public BaseException(String message) {
    super(message);
  }

  public String getNestedStackTraceString() {
    StringWriter out = new StringWriter();
    printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
