package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Answers the close or abort of a connection; the body is only the 8-byte connection id.
 */
public class ConnectionCloseResponse extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_CLOSE_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionCloseResponse"
    );
  }

  public ConnectionCloseResponse(
    long connection_id
  ) throws JMSException
  {
    super(TYPE_ID, 8, connection_id);
  }

  public ConnectionCloseResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
