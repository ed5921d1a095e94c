package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;

/**
 * Gives a consumer a new limit of messages it takes ahead, which lets delivery to it go on.
 * Layout: consumer id 0-7, its destination id 8-11 and the new limit 12-15.
 */
public class StartMessageDeliveryRequest extends PacketImpl
  implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = START_MESSAGE_DELIVERY_REQUEST;

  static final int POS_CONSUMER_ID    = 0; // long
  static final int POS_DESTINATION_ID = 8; // int
  static final int POS_CONSUMER_LIMIT = 12; // int

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "StartMessageDeliveryRequest"
    );
  }

  public StartMessageDeliveryRequest(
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

  public int getConsumerLimit() throws BufferUnderflowException
  {
    return getInt(POS_CONSUMER_LIMIT);
  }
}
