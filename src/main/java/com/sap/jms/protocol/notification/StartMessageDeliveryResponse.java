/*
 * Builds and parses the reply to a start-message-delivery request: the no-argument constructor
 * makes a packet of this type with a zero-length body, and the buffer constructor wraps bytes
 * already received.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers a start message delivery request; the packet has no body.
 */
public class StartMessageDeliveryResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = START_MESSAGE_DELIVERY_RESPONSE;

  /**
   * Registers this type's readable name when the class is loaded, so the name is present once the
   * class is initialized.
   */
  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "StartMessageDeliveryResponse"
    );
  }

  public StartMessageDeliveryResponse() throws JMSException
  {
    super(TYPE_ID, 0);
  }

  public StartMessageDeliveryResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
