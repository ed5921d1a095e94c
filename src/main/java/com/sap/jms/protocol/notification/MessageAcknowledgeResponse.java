package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers an acknowledge request; the packet has no body. Server subclasses reuse it under their
 * own TYPE_ID.
 */
public class MessageAcknowledgeResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = MESSAGE_ACKNOWLEDGE_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "MessageAcknowledgeResponse"
    );
  }

  /**
   * Subclasses reach this constructor through their own no-argument constructor, and a static
   * field cannot be overridden, so the type code is the TYPE_ID of the runtime class.
   */
  public MessageAcknowledgeResponse()
  {
    super();
    byte type = TYPE_ID;
    try
    {
      type = getClass().getField("TYPE_ID").getByte(null);
    }
    catch (Exception e)
    {
      // keeps this class's code
    }
    try
    {
      allocate(type, 0);
    }
    catch (JMSException e)
    {
      // an empty body writes nothing that could overflow
      throw new IllegalStateException(e.toString());
    }
  }

  public MessageAcknowledgeResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
