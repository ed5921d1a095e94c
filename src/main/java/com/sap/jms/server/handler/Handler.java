package com.sap.jms.server.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;

import javax.jms.JMSException;

/**
 * Processes the packets of certain types that reach a container.
 */
public interface Handler {

  /**
   * @return true if this handler processes the packet of the message context.
   */
  public boolean canProcess(MessageContext message_context) throws JMSException;

  /**
   * Processes the packet of the message context.
   * @return the response, or null if there is none.
   */
  public Packet process(MessageContext message_context) throws JMSException;
}
