package com.sap.jms.server.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;

import javax.jms.JMSException;

/**
 * Base of the handlers.
 */
public abstract class HandlerImpl implements Handler {

  /**
   * The packet factory of the server, shared by all handlers.
   */
  public static PacketFactory m_packet_factory = null;

  /**
   * Throws the exception for a packet that this handler cannot process; it names the packet
   * type.
   */
  protected void throwCannotHandleRequestException(MessageContext message_context) throws JMSException {
    Packet packet = message_context.getRequest();
    if (packet == null) {
      packet = message_context.getResponse();
    }
    throw new JMSServerException(JMSExceptionEnum.ILLEGAL_PACKET,
        new Object[] {packet == null ? null : new Integer(packet.getPacketType())});
  }
}
