/*
 * Decodes the request to close a producer from received bytes. Only the wrapping constructor
 * exists, and the getter reads the producer id.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;

/**
 * Layout: connection id 0-7, session id 8-11 and the id of the producer to close at 12-19.
 */
public class ProducerCloseRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = PRODUCER_CLOSE_REQUEST;

  /**
   * Placed at 12 because the connection id (8 bytes) and session id (4 bytes) fill offsets 0-11.
   */
  static final int POS_PRODUCER_ID = 12; // long

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ProducerCloseRequest"
    );
  }

  public ProducerCloseRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getProducerID() throws BufferUnderflowException
  {
    return getLong(POS_PRODUCER_ID);
  }
}
