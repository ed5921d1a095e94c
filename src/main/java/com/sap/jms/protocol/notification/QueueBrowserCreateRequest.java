/*
 * Carries the creation of a queue browser. The public constructor packs the queue name and filter
 * into one UTF-8 array, sizes the packet to hold it and then writes the consumer limit. The server
 * later fills in the browser and destination ids through the setters. The getters read each field
 * back at its fixed offset.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithDestinationID;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11, browser id 12-19, destination id 20-23, the consumer
 * limit (messages the browser takes ahead) 24-27, then from 28 a UTF-8 string array holding the
 * queue name and the message filter. The server fills in the browser and destination ids.
 */
public class QueueBrowserCreateRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithDestinationID
{
  public static final byte TYPE_ID = QUEUE_BROWSER_CREATE_REQUEST;

  static final int POS_BROWSER_ID     = 12; // long
  static final int POS_DESTINATION_ID = 20; // int
  static final int POS_CONSUMER_LIMIT = 24; // int
  static final int POS_STRING_ARRAY   = 28;

  /**
   * This is the fixed part only: the constructor adds the encoded length of the string array, so a
   * packet is 28 bytes plus the length of that tail.
   */
  static final int SIZE = 28;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "QueueBrowserCreateRequest"
    );
  }

  public QueueBrowserCreateRequest(
    long   connection_id,
    int    session_id,
    String destination_name,
    String message_filter,
    int    consumer_limit
  ) throws JMSException
  {
    // Java requires this() to come first, so the consumer limit can only be written after the
    // private constructor has sized the packet and written the strings. No constructor writes the
    // browser id or the destination id.
    this(connection_id, session_id, new String[] {destination_name, message_filter});
    setInt(POS_CONSUMER_LIMIT, consumer_limit);
  }

  private QueueBrowserCreateRequest(
    long     connection_id,
    int      session_id,
    String[] value
  ) throws JMSException
  {
    // strlenUTF8 sizes the variable tail that setUTF8Array then fills from offset 28.
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(value), connection_id, session_id);
    setUTF8Array(POS_STRING_ARRAY, value);
  }

  public QueueBrowserCreateRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getBrowserID() throws BufferUnderflowException
  {
    return getLong(POS_BROWSER_ID);
  }

  public void setBrowserID(long browser_id) throws BufferOverflowException
  {
    // The constructors never write bytes 12-19; this setter is the only place they are set.
    setLong(POS_BROWSER_ID, browser_id);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }

  public void setDestinationID(int destination_id) throws BufferOverflowException
  {
    // Fills bytes 20-23, which the constructors leave unwritten.
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public int getConsumerLimit() throws BufferUnderflowException
  {
    return getInt(POS_CONSUMER_LIMIT);
  }

  public String getDestinationName() throws BufferUnderflowException
  {
    // Decodes the whole array again on each call and takes element 0. A null or empty array gives
    // null.
    String[] value = getStringArray(POS_STRING_ARRAY);
    return value != null && value.length >= 1 ? value[0] : null;
  }

  public String getMessageFilter() throws BufferUnderflowException
  {
    String[] value = getStringArray(POS_STRING_ARRAY);
    // Takes element 1, or returns null when the array is null or has fewer than two entries.
    return value != null && value.length >= 2 ? value[1] : null;
  }
}
