package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Asks to start message delivery on a connection; the body is only the 8-byte connection id.
 */
public class ConnectionStartRequest extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_START_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionStartRequest"
    );
  }

  public ConnectionStartRequest(
    long connection_id
  ) throws JMSException
  {
    super(TYPE_ID, 8, connection_id);
  }

  public ConnectionStartRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
