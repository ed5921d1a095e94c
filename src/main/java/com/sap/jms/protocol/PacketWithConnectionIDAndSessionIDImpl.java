package com.sap.jms.protocol;

import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

/**
 * A packet whose body starts with the 8-byte connection id and the 4-byte session id; subclasses
 * put their fields from body position 12.
 */
public class PacketWithConnectionIDAndSessionIDImpl extends PacketWithConnectionIDImpl
  implements PacketWithSessionID
{
  protected static final int POS_SESSION_ID = 8;

  public PacketWithConnectionIDAndSessionIDImpl()
  {
    super();
  }

  /**
   * size is the whole body size, the 12 bytes of both ids included.
   */
  public PacketWithConnectionIDAndSessionIDImpl(byte type, int size, long connection_id, int session_id)
    throws JMSException
  {
    super(type, size, connection_id);
    setInt(POS_SESSION_ID, session_id);
  }

  public PacketWithConnectionIDAndSessionIDImpl(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
  }

  public int getSessionID()
  {
    return getIntInternal(POS_SESSION_ID);
  }

  public void setSessionID(int session_id)
  {
    setIntInternal(POS_SESSION_ID, session_id);
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args) throws Exception
  {
    super.toString(out, args);
    args.add("SessionID:"); args.add(getSessionID());
    out.printf("%-30s %-d\n", args);
  }
}
