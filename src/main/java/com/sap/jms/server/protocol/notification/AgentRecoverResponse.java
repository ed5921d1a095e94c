/*
 * Shares the layout and accessors of MessageAcknowledgeResponse, adding no fields, and registers
 * its own display name under its own type ID when the class loads.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.notification.MessageAcknowledgeResponse;
import com.sap.jms.server.protocol.PacketTypes;

public class AgentRecoverResponse extends MessageAcknowledgeResponse
  implements PacketTypes
{
  public static final byte TYPE_ID = AGENT_RECOVER_RESPONSE;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentRecoverResponse"
      );
  }

  public AgentRecoverResponse()
  {
    super();
  }

  public AgentRecoverResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
