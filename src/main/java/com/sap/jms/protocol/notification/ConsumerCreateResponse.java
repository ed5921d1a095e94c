/*
 * Encodes and decodes the reply to a consumer creation. It extends PacketImpl directly rather than
 * a connection-id packet, so the session id sits at offset 0. The sending constructor writes the
 * three fields at their fixed offsets, and the getters read the consumer and destination ids back.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers the creation of a consumer. Layout: session id 0-3, consumer id 4-11 and the consumer's
 * destination id 12-15.
 */
public class ConsumerCreateResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONSUMER_CREATE_RESPONSE;

  static final int POS_SESSION_ID     = 0; // int
  static final int POS_CONSUMER_ID    = 4; // long
  static final int POS_DESTINATION_ID = 12; // int

  /**
   * 16 = 4 (session id) + 8 (consumer id) + 4 (destination id).
   */
  static final int SIZE = 16;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConsumerCreateResponse"
    );
  }

  public ConsumerCreateResponse(
    int  session_id,
    long consumer_id,
    int  destination_id
  ) throws JMSException
  {
    // Allocates the fixed 16-byte body before the setters write at offsets 0, 4 and 12.
    super(TYPE_ID, SIZE);
    setInt(POS_SESSION_ID, session_id);
    setLong(POS_CONSUMER_ID, consumer_id);
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public ConsumerCreateResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getConsumerID() throws BufferUnderflowException
  {
    return getLong(POS_CONSUMER_ID);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }
}
