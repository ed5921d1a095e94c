package com.sap.jms.protocol;

import javax.jms.JMSException;

/**
 * Thrown when a packet field is read past the end of the packet's buffer.
 */
public class BufferUnderflowException extends JMSException {

  public BufferUnderflowException(String reason) {
    super(reason);
  }
}
