/*
 * Reuses the request's 17-byte layout and getters for the reply, differing only in the type ID in
 * the header.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class AgentSetConsumerStateResponse
  extends AgentSetConsumerStateRequest
  implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = AGENT_SET_CONSUMER_STATE_RESPONSE;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentSetConsumerStateResponse"
      );
  }

  public AgentSetConsumerStateResponse()
  {
    super();
  }

  public AgentSetConsumerStateResponse(
    int    destination_id,
    long   consumer_id,
    byte   state
  ) throws JMSException
  {
    // Responses always send a consumed-message count of 0.
    super(destination_id, consumer_id, 0, state);
    // The superclass constructor stamps the request's TYPE_ID, so the header type byte is
    // overwritten here to make the packet identify as a response.
    m_buffer[m_start + POS_TYPE] = TYPE_ID;
  }
  
  public AgentSetConsumerStateResponse(
    byte[] buffer,
    int    offset,
    int    size
  ) throws JMSException
  {
    super(buffer, offset, size);
  }
}
