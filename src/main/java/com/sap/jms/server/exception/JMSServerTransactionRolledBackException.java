/*
 * A TransactionRolledBackException whose message formats the code's text with one integer, whose
 * error code is the code's name, and which links the given exception.
 */
package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;

import javax.jms.TransactionRolledBackException;

public class JMSServerTransactionRolledBackException extends TransactionRolledBackException {

  static final long serialVersionUID = 1L;

  public JMSServerTransactionRolledBackException(JMSExceptionEnum code, int arg, Exception linked) {
    super(ResourceAccessor.formatString(code.getName(), new Object[] {new Integer(arg)}), code.getName());
    setLinkedException(linked);
  }
}
