/*
 * Sends and reads a close request for a connection; the id is written by the superclass at body
 * position 0.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Asks to close a connection; the body is only the 8-byte connection id.
 */
public class ConnectionCloseRequest extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_CLOSE_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionCloseRequest"
    );
  }

  public ConnectionCloseRequest(
    long connection_id
  ) throws JMSException
  {
    // 8 is the whole body size, so the body holds only the connection id.
    super(TYPE_ID, 8, connection_id);
  }

  public ConnectionCloseRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
