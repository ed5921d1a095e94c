/*
 * Encodes and decodes the reply to a connection stop. The first constructor builds a new packet
 * from a connection id, and the second wraps bytes already received.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Answers the stop of a connection; the body is only the 8-byte connection id.
 */
public class ConnectionStopResponse extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_STOP_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionStopResponse"
    );
  }

  public ConnectionStopResponse(
    long connection_id
  ) throws JMSException
  {
    // The 8 is the body length in bytes, which is just room for the long connection id.
    super(TYPE_ID, 8, connection_id);
  }

  public ConnectionStopResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
