/*
 * An InvalidSelectorException whose message is the code's text formatted with the given arguments,
 * and whose error code is the code's name.
 */
package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;

import javax.jms.InvalidSelectorException;

public class JMSServerInvalidSelectorException extends InvalidSelectorException {

  static final long serialVersionUID = 1L;

  public JMSServerInvalidSelectorException(JMSExceptionEnum code, Object[] args) {
    super(ResourceAccessor.formatString(code.getName(), args), code.getName());
  }
}
