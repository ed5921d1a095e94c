package com.sap.jms.server.exception;

import com.sap.jms.JMSConstants;
import com.sap.jms.util.ResourceAccessor;

import javax.jms.JMSException;

/**
 * A JMSException of the server. Its error code is the name of a JMSExceptionEnum constant and
 * its message the text of that code with the arguments.
 */
public class JMSServerException extends JMSException {

  static final long serialVersionUID = 1L;

  public JMSServerException(JMSExceptionEnum code) {
    this(code, null, null);
  }

  public JMSServerException(JMSExceptionEnum code, Object[] args) {
    this(code, args, null);
  }

  public JMSServerException(JMSExceptionEnum code, Exception linked) {
    this(code, null, linked);
  }

  public JMSServerException(JMSExceptionEnum code, int arg, Exception linked) {
    this(code, new Object[] {new Integer(arg)}, linked);
  }

  public JMSServerException(JMSExceptionEnum code, Object[] args, Exception linked) {
    this(ResourceAccessor.formatString(code.getName(), args), code.getName(), linked);
  }

  protected JMSServerException(String reason, String errorCode, Exception linked) {
    super(reason, errorCode);
    setLinkedException(linked);
  }

  /**
   * Writes the message, and the linked exception if there is one, to the server log.
   */
  public void log() {
    Exception linked = getLinkedException();
    JMSConstants.LOGGER.error(JMSConstants.TRACER, getClass().getName(),
        linked == null ? getMessage() : getMessage() + ": " + ResourceAccessor.getStackTrace(linked));
  }
}
