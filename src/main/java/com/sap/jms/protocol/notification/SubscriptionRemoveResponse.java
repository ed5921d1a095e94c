package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers the removal of a durable subscription; the body is only the name of the removed
 * subscription as a UTF-8 string.
 */
public class SubscriptionRemoveResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SUBSCRIPTION_REMOVE_RESPONSE;

  static final int POS_NAME = 0; // string

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SubscriptionRemoveResponse"
    );
  }

  public SubscriptionRemoveResponse(
    String subscription_name
  ) throws JMSException
  {
    super(TYPE_ID, PacketImpl.strlenUTF8(subscription_name));
    setUTF8(POS_NAME, subscription_name);
  }

  public SubscriptionRemoveResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
