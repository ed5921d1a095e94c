package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * The reply to a create request; the body is only the id the server gave the new connection.
 */
public class ConnectionCreateResponse extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_CREATE_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionCreateResponse"
    );
  }

  public ConnectionCreateResponse(
    long connection_id
  ) throws JMSException
  {
    super(TYPE_ID, 8, connection_id);
  }

  public ConnectionCreateResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
