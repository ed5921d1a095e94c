/*
 * Encodes and decodes a packet that names a consumer, its destination, a consumed-message count
 * and a subscription name, each at a fixed offset. Of the two building constructors, one writes
 * the UNKNOWN_CONSUMED_MSGS marker when no count is given. The buffer constructor wraps received
 * bytes, and each getter reads its field by absolute offset.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class AgentRemoveRequest extends PacketImpl
  implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = AGENT_REMOVE_REQUEST;

  /**
   * Written by the three-argument constructor, so getConsumedMessages returns -1 for packets built
   * that way.
   */
  public static final int UNKNOWN_CONSUMED_MSGS = -1;

  static final int POS_CONSUMER_ID          = 0; // long
  static final int POS_DESTINATION_ID       = 8; // int
  static final int POS_CONSUMED_MSGS        = 12; // int
  /**
   * UTF-8 name starts after the fixed fields: 8-byte consumer ID, 4-byte destination ID and 4-byte
   * count.
   */
  static final int POS_SUBSCRIPTION_NAME    = 16; // string


  /**
   * Covers only the fixed 16 bytes; each constructor adds strlenUTF8 of the name so the string
   * fits from offset 16.
   */
  static final int SIZE                     = 16;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentRemoveRequest"
      );
  }

  public AgentRemoveRequest()
  {
    super();
  }

  public AgentRemoveRequest(
    int    destinationId,
    long   consumer_id,
    String subName
  ) throws JMSException
  {
    super(
      TYPE_ID,
      SIZE + PacketImpl.strlenUTF8(subName)
    );

    setLong(POS_CONSUMER_ID, consumer_id);
    setInt(POS_DESTINATION_ID, destinationId);
    // No count was supplied, so the marker takes the place of a real value.
    setInt(POS_CONSUMED_MSGS, UNKNOWN_CONSUMED_MSGS);
    setUTF8(POS_SUBSCRIPTION_NAME, subName);
  }

  public AgentRemoveRequest(
    int    destinationId,
    long   consumer_id,
    String subName,
    int    consumed_msgs
  ) throws JMSException
  {
    super(
      TYPE_ID,
      SIZE + PacketImpl.strlenUTF8(subName)
    );

    setLong(POS_CONSUMER_ID, consumer_id);
    setInt(POS_DESTINATION_ID, destinationId);
    setInt(POS_CONSUMED_MSGS, consumed_msgs);
    setUTF8(POS_SUBSCRIPTION_NAME, subName);
  }

  public AgentRemoveRequest(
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

  public String getSubscriptionName() throws BufferUnderflowException
  {
    return getString(POS_SUBSCRIPTION_NAME);
  }

  public int getConsumedMessages() throws BufferUnderflowException
  {
    return getInt(POS_CONSUMED_MSGS);
  }
}
