/*
 * Encodes and decodes a packet that sets a consumer's state. It packs the consumer ID, destination
 * ID, a one-byte state and a consumed-message count into a fixed 17-byte body. The building
 * constructor writes all four fields by absolute offset, and the getters read them back from a
 * wrapped buffer in any order.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class AgentSetConsumerStateRequest extends PacketImpl
 implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = AGENT_SET_CONSUMER_STATE_REQUEST;

  /**
   * Values meant for the byte at POS_STATE; getState returns the raw byte without checking it
   * against these.
   */
  public static final byte STOPPED = 0;
  public static final byte STARTED = 1;
  public static final byte DELAYED = 2;  

  public static final int UNKNOWN_CONSUMED_MSGS = -1;

  static final int POS_CONSUMER_ID    = 0; // long
  static final int POS_DESTINATION_ID = 8; // int
  static final int POS_STATE          = 12; // byte
  /**
   * Follows the single state byte, so this int is unaligned: 8 + 4 + 1 gives 13, and 13 + 4 gives
   * the SIZE of 17.
   */
  static final int POS_CONSUMED_MSGS  = 13; // int

  static final int SIZE = 17;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentSetConsumerStateRequest"
      );
  }

  public AgentSetConsumerStateRequest()
  {
    super();
  }

  public AgentSetConsumerStateRequest(
    int    destination_id,
    long   consumer_id,
    int    consumed_msgs,
    byte   state
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);

    setLong(POS_CONSUMER_ID, consumer_id);
    setInt(POS_DESTINATION_ID, destination_id);
    setByte(POS_STATE, state);
    setInt(POS_CONSUMED_MSGS, consumed_msgs);
  }

  public AgentSetConsumerStateRequest(
    byte[] buffer,
    int    offset,
    int    size
  ) throws JMSException
  {
    super(buffer, offset, size);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }

  public final long getConsumerID() throws BufferUnderflowException
  {
    return getLong(POS_CONSUMER_ID);
  }

  public final byte getState() throws BufferUnderflowException
  {
    return getByte(POS_STATE);
  }

  public int getConsumedMessages() throws JMSException
  {
    return getInt(POS_CONSUMED_MSGS);
  }

}
