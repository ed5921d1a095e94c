package com.sap.jms.protocol;

import javax.jms.JMSException;

/**
 * Thrown when a packet field is written past the end of the packet's buffer.
 */
public class BufferOverflowException extends JMSException {

  public BufferOverflowException(String reason) {
    super(reason);
  }
}
