/*
 * Encodes and decodes a packet describing a subscription to create. It holds a connection ID from
 * the superclass, a consumer ID slot and a flags byte packing the destination type and the
 * no-local option. A UTF-8 string array of destination name, message filter and subscription name
 * follows. The building constructor does not write the consumer ID; setConsumerID fills it in
 * later. Each string getter re-parses the whole array and picks its element by index, returning
 * null when the array is absent or too short.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

public class SubscriptionCreateRequest extends PacketWithConnectionIDImpl
  implements PacketTypes, PacketWithConsumerID
{
  public static final byte TYPE_ID = SUBSCRIPTION_CREATE_REQUEST;

  static final int POS_CONSUMER_ID = 8;
  /**
   * High nibble holds the destination type, bit 0 the no-local flag.
   */
  static final int POS_BITSET = 16;
  static final int POS_STRING_ARRAY = 17;

  /**
   * Fixed part ends where the string array starts at 17; strlenUTF8 of the three strings is added
   * per instance.
   */
  static final int SIZE = 17;

  static final byte BIT_NOLOCAL = 0x01;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SubscriptionCreateRequest"
    );
  }

  public SubscriptionCreateRequest()
  {
    super();
  }

  public SubscriptionCreateRequest(
    String subscription_name,
    String destination_name,
    byte   destination_type,
    boolean no_local,
    String message_filter
  ) throws JMSException
  {
    // Element order fixes the indexes the getters use: 0 destination, 1 filter, 2 subscription
    // name.
    String[] value =
    {
      destination_name,
      message_filter,
      subscription_name
    };

    // Sizes the body for the fixed 17 bytes plus the encoded string array before any field is
    // written.
    allocate(TYPE_ID, SIZE + PacketImpl.strlenUTF8(value));
    // Type 2 with no-local gives (2 << 4) | 1 = 0x21; a type above 15 loses its high bits in the
    // byte cast, since 16 << 4 is 256.
    setByte(POS_BITSET,
      (byte)((destination_type << 4) | (no_local ? BIT_NOLOCAL : 0)));
    setUTF8Array(POS_STRING_ARRAY, value);
  }

  public SubscriptionCreateRequest(
    byte[] buffer,
    int offset,
    int size
  )
  {
    super(buffer, offset, size);
  }

  public final byte getType() throws BufferUnderflowException
  {
    // The mask is needed because getByte's sign extension would leave ones after the shift: 0x81
    // gives 8 only with the mask, and 0x21 gives 2.
    return (byte)((getByte(POS_BITSET) >>> 4) & 0x0F);
  }

  public final boolean isNoLocal() throws BufferUnderflowException
  {
    return (getByte(POS_BITSET) & BIT_NOLOCAL) != 0;
  }

  public final String getDestinationName() throws BufferUnderflowException
  {
    String[] value = getStringArray(POS_STRING_ARRAY);
    return value != null && value.length >= 1 ? value[0] : null;
  }

  public final String getMessageFilter() throws BufferUnderflowException
  {
    String[] value = getStringArray(POS_STRING_ARRAY);
    return value != null && value.length >= 2 ? value[1] : null;
  }

  public final String getSubscriptionName() throws BufferUnderflowException
  {
    String[] value = getStringArray(POS_STRING_ARRAY);
    return value != null && value.length >= 3 ? value[2] : null;
  }

  public void setConsumerID(
    long consumer_id
  ) throws BufferOverflowException
  {
    setLong(POS_CONSUMER_ID, consumer_id);
  }

  public final long getConsumerID() throws BufferUnderflowException
  {
    return getLong(POS_CONSUMER_ID);
  }

  /**
   * After the superclass output, prints a section header, then the three strings, the type and the
   * no-local flag in one formatted block.
   */
  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    out.println("------------------------------ Consumer Content ----------------------------------");

    args.add("DestinationName:"); args.add(getDestinationName());
    args.add("MessageFilter:"); args.add(getMessageFilter());
    args.add("SubscriptionName:"); args.add(getSubscriptionName());
    args.add("Type:"); args.add(getType());
    args.add("IsNoLocal:"); args.add(isNoLocal() ? "true" : "false");

    out.printf(
      "%-30s %-s\n%-30s %-s\n%-30s %-s\n%-30s %-d\n%-30s %-s\n",
      args
    );
  }
}
