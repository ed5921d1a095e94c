/*
 * Encodes and decodes the reply to a destination creation. The sending constructor sizes the
 * packet to a 12-byte fixed part plus the encoded name, then writes the destination id and name
 * after the connection id. The getters read both back from the same offsets.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, the id of the created destination 8-11 and its UTF-8 name from 12
 * (for a temporary destination, the name the server gave it).
 */
public class DestinationCreateResponse extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = DESTINATION_CREATE_RESPONSE;

  static final int POS_DESTINATION_ID   = 8; // int
  static final int POS_DESTINATION_NAME = 12; // string

  /**
   * 12 = 8 (connection id) + 4 (destination id); the name's encoded length is added when
   * allocating.
   */
  static final int SIZE = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationCreateResponse"
    );
  }

  public DestinationCreateResponse(
    long   connection_id,
    int    destination_id,
    String destination_name
  ) throws JMSException
  {
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(destination_name), connection_id);
    setInt(POS_DESTINATION_ID, destination_id);
    // The name starts at 12, right after the int id, and runs to the end of the allocated body.
    setUTF8(POS_DESTINATION_NAME, destination_name);
  }

  public DestinationCreateResponse(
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

  public String getDestinationName() throws BufferUnderflowException
  {
    return getString(POS_DESTINATION_NAME);
  }
}
