/*
 * Defines a packet whose only content is a connection ID, either built with an 8-byte body sized
 * for that 64-bit ID or wrapped from received bytes. The superclass handles field access, and the
 * class registers its display name under its type ID when loaded.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class ConnectionAbortRequest 
  extends PacketWithConnectionIDImpl implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_ABORT_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionAbortRequest"
    );
  }

  public ConnectionAbortRequest()
  {
    super();
  }

  public ConnectionAbortRequest(
    long connectionID
  ) throws JMSException
  {
    super(TYPE_ID, 8, connectionID);
  }

  public ConnectionAbortRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
