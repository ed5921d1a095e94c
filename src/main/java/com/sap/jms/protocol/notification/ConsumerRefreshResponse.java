/*
 * Encodes and decodes the empty reply to a consumer refresh. The packet carries nothing beyond its
 * type code.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers a consumer refresh request; the packet has no body.
 */
public class ConsumerRefreshResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONSUMER_REFRESH_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConsumerRefreshResponse"
    );
  }

  public ConsumerRefreshResponse() throws JMSException
  {
    // A body length of 0 leaves only the type code to identify the reply.
    super(TYPE_ID, 0);
  }

  public ConsumerRefreshResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
