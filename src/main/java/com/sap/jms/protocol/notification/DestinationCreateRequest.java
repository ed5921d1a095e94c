/*
 * Builds and reads the request that creates a queue or topic for a connection. The sending
 * constructor sizes the packet to a 10-byte fixed part plus the encoded name, then writes the
 * type, the temporary flag and the name. The receiving constructor wraps existing bytes, which the
 * getters read at the same offsets.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, the destination type byte at 8 (0 = queue, 1 = topic), the temporary
 * flag byte at 9 and the UTF-8 destination name from 10 (not used for a temporary destination).
 */
public class DestinationCreateRequest extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = DESTINATION_CREATE_REQUEST;

  static final int POS_TYPE             = 8; // byte
  static final int POS_TEMPORARY        = 9; // byte
  static final int POS_DESTINATION_NAME = 10; // string

  /**
   * 10 = 8 (connection id) + 1 (type) + 1 (temporary flag); the name's encoded length is added on
   * top when allocating.
   */
  static final int SIZE = 10;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationCreateRequest"
    );
  }

  public DestinationCreateRequest(
    long    connection_id,
    String  destination_name,
    byte    destination_type,
    boolean temporary
  ) throws JMSException
  {
    // The name length has to be known before allocation, so it is computed from the string rather
    // than from the packet.
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(destination_name), connection_id);
    setByte(POS_TYPE, destination_type);
    // The flag is stored as 1 or 0, and isTemporary treats any non-zero byte as true.
    setByte(POS_TEMPORARY, (byte)(temporary ? 1 : 0));
    setUTF8(POS_DESTINATION_NAME, destination_name);
  }

  public DestinationCreateRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public byte getType() throws BufferUnderflowException
  {
    return getByte(POS_TYPE);
  }

  public boolean isTemporary() throws BufferUnderflowException
  {
    return getByte(POS_TEMPORARY) != 0;
  }

  public String getDestinationName() throws BufferUnderflowException
  {
    return getString(POS_DESTINATION_NAME);
  }
}
