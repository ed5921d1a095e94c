/*
 * Builds and reads the request to delete a destination. It has a fixed 12-byte body: the
 * connection id held by the superclass, followed by the destination id that the getter reads back.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;
import com.sap.jms.protocol.PacketWithDestinationID;

import javax.jms.JMSException;

/**
 * Asks to delete a temporary destination. Layout: connection id 0-7 and the destination id 8-11.
 */
public class DestinationDeleteRequest extends PacketWithConnectionIDImpl
  implements PacketTypes, PacketWithDestinationID
{
  public static final byte TYPE_ID = DESTINATION_DELETE_REQUEST;

  static final int POS_DESTINATION_ID = 8; // int

  /**
   * 12 = 8 (connection id) + 4 (destination id).
   */
  static final int SIZE = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationDeleteRequest"
    );
  }

  public DestinationDeleteRequest(
    long connection_id,
    int  destination_id
  ) throws JMSException
  {
    // Allocates the full 12 bytes before the setter writes the id at offset 8.
    super(TYPE_ID, SIZE, connection_id);
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public DestinationDeleteRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }
}
