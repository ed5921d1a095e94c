/*
 * A JMSSecurityException built from a server code and arguments; the two-argument form links no
 * exception, while the three-argument form links any Exception given.
 */
package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;

import javax.jms.JMSSecurityException;

public class JMSServerSecurityException extends JMSSecurityException {

  static final long serialVersionUID = 1L;

  public JMSServerSecurityException(JMSExceptionEnum code, Object[] args) {
    this(code, args, null);
  }

  public JMSServerSecurityException(JMSExceptionEnum code, Object[] args, Exception linked) {
    super(ResourceAccessor.formatString(code.getName(), args), code.getName());
    setLinkedException(linked);
  }
}
