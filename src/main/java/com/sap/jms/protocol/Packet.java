package com.sap.jms.protocol;

import javax.jms.JMSException;

/**
 * One protocol packet: the bytes getBuffer()[getOffset() .. getOffset() + getLength()), header
 * included.
 */
public interface Packet {

  public byte getPacketType();

  public byte[] getBuffer();

  public int getOffset();

  public int getLength() throws JMSException;

  /**
   * Makes the packet a view of the given bytes; they are not copied.
   */
  public void setBuffer(byte[] buffer, int offset, int length);

  /**
   * The id a response carries back to match it with its request.
   */
  public long getRequestID();

  public void setRequestID(long request_id);

  /**
   * Gives the buffer back to the memory allocator; the packet is empty afterwards.
   */
  public void clearBuffer();

  /**
   * A copy of the same class with its own copy of the bytes.
   */
  public Object clone();
}
