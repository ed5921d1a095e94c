/*
 * Builds and reads the request that creates a consumer on a session: a fixed 30-byte header
 * followed by a variable string array. The client builds it through the public constructor, and
 * the server wraps the received bytes and then writes the consumer and destination ids in place
 * through the setters. Every string getter decodes the whole array again and picks one entry.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11, consumer id 12-19, destination id 20-23, the client
 * limit (messages the consumer takes ahead) 24-27, the destination type byte at 28 (0 = queue,
 * 1 = topic), the no-local flag byte at 29, then from 30 a UTF-8 string array holding the
 * destination name, the message filter and the subscription name ("" for a non-durable
 * consumer), in that order. The server fills in the consumer and destination ids.
 */
public class ConsumerCreateRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = CONSUMER_CREATE_REQUEST;

  static final int POS_CONSUMER_ID    = 12; // long
  static final int POS_DESTINATION_ID = 20; // int
  static final int POS_CLIENT_LIMIT   = 24; // int
  static final int POS_TYPE           = 28; // byte
  static final int POS_NO_LOCAL       = 29; // byte
  static final int POS_STRING_ARRAY   = 30;

  /**
   * This is only the fixed header, which also equals POS_STRING_ARRAY. The full body length is 30
   * plus the encoded length of the three strings.
   */
  static final int SIZE = 30;

  static final int DESTINATION_NAME  = 0;
  static final int MESSAGE_FILTER    = 1;
  static final int SUBSCRIPTION_NAME = 2;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConsumerCreateRequest"
    );
  }

  public ConsumerCreateRequest(
    long    connection_id,
    int     session_id,
    String  destination_name,
    byte    destination_type,
    String  message_filter,
    boolean no_local,
    String  subscription_name,
    int     client_limit
  ) throws JMSException
  {
    // The strings go through a private constructor because they fix the allocation size. The int
    // and byte fields can only be written after this(...), which Java requires to be the first
    // statement.
    this(
      connection_id,
      session_id,
      new String[] {destination_name, message_filter, subscription_name}
    );
    setInt(POS_CLIENT_LIMIT, client_limit);
    setByte(POS_TYPE, destination_type);
    // The flag is stored as 1 or 0, and isNoLocal treats any non-zero byte as true.
    setByte(POS_NO_LOCAL, (byte)(no_local ? 1 : 0));
  }

  private ConsumerCreateRequest(
    long     connection_id,
    int      session_id,
    String[] value
  ) throws JMSException
  {
    // Allocates SIZE + strlenUTF8(value) so that the array written at POS_STRING_ARRAY fits
    // exactly after the header.
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(value), connection_id, session_id);
    setUTF8Array(POS_STRING_ARRAY, value);
  }

  public ConsumerCreateRequest(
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

  public void setConsumerID(long consumer_id) throws BufferOverflowException
  {
    setLong(POS_CONSUMER_ID, consumer_id);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }

  /**
   * This overwrites the int at 20-23 in the existing buffer, and the packet size stays the same.
   */
  public void setDestinationID(int destination_id) throws BufferOverflowException
  {
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public int getClientLimit() throws BufferUnderflowException
  {
    return getInt(POS_CLIENT_LIMIT);
  }

  public byte getType() throws BufferUnderflowException
  {
    return getByte(POS_TYPE);
  }

  public boolean isNoLocal() throws BufferUnderflowException
  {
    return getByte(POS_NO_LOCAL) != 0;
  }

  public String getDestinationName() throws BufferUnderflowException
  {
    return getValue(DESTINATION_NAME);
  }

  public String getMessageFilter() throws BufferUnderflowException
  {
    return getValue(MESSAGE_FILTER);
  }

  public String getSubscriptionName() throws BufferUnderflowException
  {
    return getValue(SUBSCRIPTION_NAME);
  }

  private String getValue(int index) throws BufferUnderflowException
  {
    String[] value = getStringArray(POS_STRING_ARRAY);
    // Returns null if the array could not be decoded or has no entry at the index, so callers can
    // receive null for a missing field.
    return value != null && value.length > index ? value[index] : null;
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    // Each label and value pair fills two specifiers of the format below, in order. A field added
    // here therefore needs a matching "%-30s %-?" pair there, or the arguments shift. The consumer
    // id is printed in hex.
    args.add("ConsumerID:"); args.add(getConsumerID());
    args.add("DestinationID:"); args.add(getDestinationID());
    args.add("DestinationName:"); args.add(getDestinationName());
    // getType returns a byte, so the type is printed as a number, 0 or 1.
    args.add("Type:"); args.add(getType());
    args.add("MessageFilter:"); args.add(getMessageFilter());
    args.add("SubscriptionName:"); args.add(getSubscriptionName());
    args.add("IsNoLocal:"); args.add(isNoLocal() ? "true" : "false");
    args.add("ClientLimit:"); args.add(getClientLimit());
    out.printf(
      "%-30s %-x\n%-30s %-d\n%-30s %-s\n%-30s %-d\n%-30s %-s\n%-30s %-s\n%-30s %-s\n%-30s %-d\n",
      args
    );
  }
}
