/*
 * Encodes and decodes the reply to a destination delete. It has a fixed 12-byte body: the
 * connection id, followed by the destination id written at offset 8.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Answers the delete of a destination. Layout: connection id 0-7 and the destination id 8-11.
 */
public class DestinationDeleteResponse extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = DESTINATION_DELETE_RESPONSE;

  static final int POS_DESTINATION_ID = 8; // int

  /**
   * 12 = 8 (connection id) + 4 (destination id).
   */
  static final int SIZE = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationDeleteResponse"
    );
  }

  public DestinationDeleteResponse(
    long connection_id,
    int  destination_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE, connection_id);
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public DestinationDeleteResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
