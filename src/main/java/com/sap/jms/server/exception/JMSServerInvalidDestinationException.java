/*
 * An InvalidDestinationException built from a server code: formats the message from the code's
 * name and arguments, sets that name as the error code, and optionally links a JMSException.
 */
package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public class JMSServerInvalidDestinationException extends InvalidDestinationException {

  static final long serialVersionUID = 1L;

  public JMSServerInvalidDestinationException(JMSExceptionEnum code, Object[] args) {
    this(code, args, null);
  }

  public JMSServerInvalidDestinationException(JMSExceptionEnum code, Object[] args, JMSException linked) {
    super(ResourceAccessor.formatString(code.getName(), args), code.getName());
    setLinkedException(linked);
  }
}
