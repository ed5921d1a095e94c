package com.sap.jms.protocol;

import com.sap.engine.lib.util.iterators.RootIterator;

import javax.jms.JMSException;

/**
 * Bytes of a stream that holds whole packets one after another, possibly ending in part of a
 * packet.
 */
public interface MultiPacket extends Packet
{
  /**
   * Adds bytes that arrived after the ones held.
   */
  public void appendBufferToPacket(byte[] buffer, int offset, int length) throws JMSException;

  /**
   * The whole packets held, each with a buffer of its own.
   */
  public RootIterator getPacketsIterator() throws JMSException;

  /**
   * The bytes after the last whole packet, or null when there are none.
   */
  public Packet getNotCompletePacket() throws JMSException;

  /**
   * Gives the buffer back to the allocator.
   */
  public void clear();
}
