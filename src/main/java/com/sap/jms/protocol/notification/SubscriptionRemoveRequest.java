/*
 * Encodes a durable-subscription removal request from a connection ID and a subscription name, and
 * decodes one from received bytes; the sending constructor sizes the body first, then writes the
 * name into it.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Asks to remove a durable subscription. Layout: connection id 0-7 and the UTF-8 subscription name
 * from 8.
 */
public class SubscriptionRemoveRequest extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SUBSCRIPTION_REMOVE_REQUEST;

  static final int POS_SUBSCRIPTION_NAME = 8; // string

  /**
   * Bytes ahead of the name; the body is this plus what strlenUTF8 reports for the name.
   */
  static final int SIZE = 8;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SubscriptionRemoveRequest"
    );
  }

  public SubscriptionRemoveRequest(
    long   connection_id,
    String subscription_name
  ) throws JMSException
  {
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(subscription_name), connection_id);
    // Runs only after super has allocated the body, so the name has room at offset 8.
    setUTF8(POS_SUBSCRIPTION_NAME, subscription_name);
  }

  public SubscriptionRemoveRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public String getSubscriptionName() throws BufferUnderflowException
  {
    // Reads back the string written by the sending constructor.
    return getString(POS_SUBSCRIPTION_NAME);
  }
}
