package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11, producer id 12-19, destination id 20-23, the
 * destination type byte at 24 (0 = queue, 1 = topic) and the UTF-8 destination name from 25. The
 * client sends the name and type; the server fills in the producer and destination ids before it
 * passes the request on to the destination container.
 */
public class ProducerCreateRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithDestinationID
{
  public static final byte TYPE_ID = PRODUCER_CREATE_REQUEST;

  static final int POS_PRODUCER_ID      = 12; // long
  static final int POS_DESTINATION_ID   = 20; // int
  static final int POS_TYPE             = 24; // byte
  static final int POS_DESTINATION_NAME = 25; // string

  static final int SIZE = 25;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ProducerCreateRequest"
    );
  }

  /**
   * The connection id is left 0; the server knows the connection the request came on.
   */
  public ProducerCreateRequest(
    int    session_id,
    String destination_name,
    byte   destination_type
  ) throws JMSException
  {
    super(TYPE_ID, SIZE + PacketImpl.strlenUTF8(destination_name), 0L, session_id);
    setByte(POS_TYPE, destination_type);
    setUTF8(POS_DESTINATION_NAME, destination_name);
  }

  public ProducerCreateRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getProducerID() throws BufferUnderflowException
  {
    return getLong(POS_PRODUCER_ID);
  }

  public void setProducerID(long producer_id) throws BufferOverflowException
  {
    setLong(POS_PRODUCER_ID, producer_id);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }

  public void setDestinationID(int destination_id) throws BufferOverflowException
  {
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public byte getType() throws BufferUnderflowException
  {
    return getByte(POS_TYPE);
  }

  public String getDestinationName() throws BufferUnderflowException
  {
    return getString(POS_DESTINATION_NAME);
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    args.add("ProducerID:"); args.add(getProducerID());
    args.add("DestinationID:"); args.add(getDestinationID());
    args.add("DestinationName:"); args.add(getDestinationName());
    args.add("Type:"); args.add(getType());
    out.printf("%-30s %-x\n%-30s %-d\n%-30s %-s\n%-30s %-d\n", args);
  }
}
