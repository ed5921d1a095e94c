/*
 * Builds and reads the request to close one consumer of a session. The sending constructor sizes
 * the packet to the fixed SIZE and writes the consumer id and consumed count after the ids the
 * superclass holds. The receiving constructor wraps existing bytes, which the getters read at the
 * same fixed offsets.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithConsumerID;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11, the id of the consumer to close 12-19 and, at
 * 20-23, the number of its delivered messages the client has consumed (-1 when not known).
 */
public class ConsumerCloseRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithConsumerID
{
  public static final byte TYPE_ID = CONSUMER_CLOSE_REQUEST;

  static final int POS_CONSUMER_ID    = 12; // long
  static final int POS_CONSUMED_MSGS  = 20; // int

  /**
   * 24 = 8 (connection id) + 4 (session id) + 8 (consumer id) + 4 (consumed count); every field
   * has a fixed width, so nothing follows.
   */
  static final int SIZE = 24;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConsumerCloseRequest"
    );
  }

  public ConsumerCloseRequest(
    long connection_id,
    int  session_id,
    long consumer_id,
    int  consumed_msgs
  ) throws JMSException
  {
    // The packet has to be allocated at full size before the two setters write at offsets 12 and
    // 20.
    super(TYPE_ID, SIZE, connection_id, session_id);
    setLong(POS_CONSUMER_ID, consumer_id);
    setInt(POS_CONSUMED_MSGS, consumed_msgs);
  }

  public ConsumerCloseRequest(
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

  public int getConsumedMessages() throws BufferUnderflowException
  {
    return getInt(POS_CONSUMED_MSGS);
  }
}
