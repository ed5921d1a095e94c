/*
 * Encodes and decodes a reply whose 4-byte body carries only a destination ID. The building
 * constructor writes it at offset 0, and getDestinationID reads it back. The buffer constructor
 * wraps received bytes, and the class registers its display name under its type ID when loaded.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class AgentRemoveResponse extends PacketImpl
  implements PacketTypes, PacketWithDestinationID
{
  public static final byte TYPE_ID = AGENT_REMOVE_RESPONSE;

  static final int POS_DESTINATION_ID = 0; // int

  /**
   * Body length equals the single int field.
   */
  static final int SIZE = 4;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentRemoveResponse"
      );
  }

  public AgentRemoveResponse()
  {
    super();
  }

  public AgentRemoveResponse(
    int destinationId
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);
    setInt(POS_DESTINATION_ID, destinationId);
  }


  public AgentRemoveResponse(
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


}
