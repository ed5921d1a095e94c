/*
 * Builds or wraps a recover reply that has only its type id and a zero-length body.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers the recover of a session; the packet has no body.
 */
public class SessionRecoverResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SESSION_RECOVER_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionRecoverResponse"
    );
  }

  public SessionRecoverResponse() throws JMSException
  {
    // A body size of 0 means nothing is written after the base constructor.
    super(TYPE_ID, 0);
  }

  public SessionRecoverResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
