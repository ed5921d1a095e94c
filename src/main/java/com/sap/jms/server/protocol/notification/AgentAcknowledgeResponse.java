/*
 * Gives the reply the same layout and accessors as MessageAcknowledgeResponse, since it adds no
 * fields of its own, and registers its own display name under its own type ID on class load.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.notification.MessageAcknowledgeResponse;
import com.sap.jms.server.protocol.PacketTypes;

public class AgentAcknowledgeResponse extends MessageAcknowledgeResponse
  implements PacketTypes
{
  public static final byte TYPE_ID = AGENT_ACKNOWLEDGE_RESPONSE;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentAcknowledgeResponse"
      );
  }

  public AgentAcknowledgeResponse()
  {
    super();
  }

  public AgentAcknowledgeResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
