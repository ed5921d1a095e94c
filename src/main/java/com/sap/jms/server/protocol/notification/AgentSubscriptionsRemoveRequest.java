/*
 * Builds a packet that holds a connection ID from the superclass plus destination and session IDs.
 * The two IDs are read and written through the superclass's internal int accessors at fixed
 * offsets. The constructor sets only the destination, so the session ID is filled in afterwards
 * through setSessionID.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.protocol.PacketWithSessionID;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class AgentSubscriptionsRemoveRequest extends PacketWithConnectionIDImpl
  implements PacketTypes, PacketWithDestinationID, PacketWithSessionID
{
  public static final byte TYPE_ID = AGENT_SUBSCRIPTIONS_REMOVE_REQUEST;

  /**
   * Destination and session IDs occupy consecutive 4-byte slots at 8 and 12.
   */
  protected static final int POS_DESTINATION_ID = 8;
  protected static final int POS_SESSION_ID = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "AgentSubscriptionsRemoveRequest"
    );
  }

  public AgentSubscriptionsRemoveRequest()
  {
    super();
  }

  public AgentSubscriptionsRemoveRequest(
    long connectionID,
    int  destinationID
  ) throws JMSException
  {
    // Allocates 8 * 8 = 64 bytes, enough for the int slots that end at offset 16.
    super(TYPE_ID, 8 * 8, connectionID);
    setIntInternal(POS_DESTINATION_ID, destinationID);
  }

  public int getDestinationID()
  {
    return getIntInternal(POS_DESTINATION_ID);
  }

  public void setDestinationID(int destinationID)
  {
    setIntInternal(POS_DESTINATION_ID, destinationID);
  }

  public int getSessionID()
  {
    return getIntInternal(POS_SESSION_ID);
  }

  public void setSessionID(int session_id)
  {
    setIntInternal(POS_SESSION_ID, session_id);
  }
}
