/*
 * Encodes and decodes the reply carrying a destination's name. The body has no fixed part: its
 * length is exactly the encoded length of the name, which starts at offset 0.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers a destination name request; the body is only the destination name as a UTF-8 string.
 */
public class DestinationNameResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = DESTINATION_NAME_RESPONSE;

  static final int POS_NAME = 0; // string

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationNameResponse"
    );
  }

  public DestinationNameResponse(
    String destination_name
  ) throws JMSException
  {
    // Sizing the body to strlenUTF8 of the name leaves no spare bytes after the string.
    super(TYPE_ID, PacketImpl.strlenUTF8(destination_name));
    setUTF8(POS_NAME, destination_name);
  }

  public DestinationNameResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public String getDestinationName() throws BufferUnderflowException
  {
    return getString(POS_NAME);
  }
}
