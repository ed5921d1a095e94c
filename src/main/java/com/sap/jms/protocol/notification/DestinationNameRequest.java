/*
 * Builds and reads the request for a destination's name. It extends PacketImpl directly, so the
 * only field, the destination id, sits at offset 0 of a 4-byte body.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithDestinationID;

import javax.jms.JMSException;

/**
 * Asks for the name of the destination with the given id; the body is only that int id.
 */
public class DestinationNameRequest extends PacketImpl
  implements PacketTypes, PacketWithDestinationID
{
  public static final byte TYPE_ID = DESTINATION_NAME_REQUEST;

  static final int POS_DESTINATION_ID = 0; // int

  /**
   * Exactly one int, with no connection or session id in front of it.
   */
  static final int SIZE = 4;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "DestinationNameRequest"
    );
  }

  public DestinationNameRequest(
    int destination_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);
    // The packet has to be allocated first so that the int at offset 0 fits.
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public DestinationNameRequest(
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
