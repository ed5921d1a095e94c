package com.sap.jms.protocol;

import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

/**
 * A packet whose body starts with the 8-byte connection id; subclasses put their fields from body
 * position 8.
 */
public class PacketWithConnectionIDImpl extends PacketImpl
{
  protected static final int POS_CONNECTION_ID = 0;

  public PacketWithConnectionIDImpl()
  {
    super();
  }

  /**
   * size is the whole body size, the 8 bytes of the connection id included.
   */
  public PacketWithConnectionIDImpl(byte type, int size, long connection_id) throws JMSException
  {
    super(type, size);
    setLong(POS_CONNECTION_ID, connection_id);
  }

  public PacketWithConnectionIDImpl(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
  }

  public long getConnectionID() throws BufferUnderflowException
  {
    return getLong(POS_CONNECTION_ID);
  }

  public void setConnectionID(long connection_id) throws BufferOverflowException
  {
    setLong(POS_CONNECTION_ID, connection_id);
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args) throws Exception
  {
    super.toString(out, args);
    args.add("ConnectionID:"); args.add(getConnectionID());
    out.printf("%-30s %-d\n", args);
  }
}
