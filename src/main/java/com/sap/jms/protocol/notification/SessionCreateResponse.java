package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, the new session's id 8-11 and, from 12, the long the client uses as
 * the base of the message ids it generates in this session.
 */
public class SessionCreateResponse extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SESSION_CREATE_RESPONSE;

  static final int POS_MESSAGE_ID_BASE = 12; // long

  static final int SIZE = 20;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionCreateResponse"
    );
  }

  public SessionCreateResponse(
    long connection_id,
    int  session_id,
    long message_id_base
  ) throws JMSException
  {
    super(TYPE_ID, SIZE, connection_id, session_id);
    setLong(POS_MESSAGE_ID_BASE, message_id_base);
  }

  public SessionCreateResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
