/*
 * An IllegalStateException whose message is the code's text formatted with one integer argument,
 * and whose error code is the code's name.
 */
package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;

import javax.jms.IllegalStateException;

public class JMSServerIllegalStateException extends IllegalStateException {

  static final long serialVersionUID = 1L;

  public JMSServerIllegalStateException(JMSExceptionEnum code, int arg) {
    super(ResourceAccessor.formatString(code.getName(), new Object[] {new Integer(arg)}), code.getName());
  }
}
