package com.sap.jms.protocol;

import com.sap.engine.lib.util.iterators.RootIterator;

import java.util.ArrayList;

import javax.jms.JMSException;

/**
 * Cuts a byte stream into packets by the total length at the start of each packet. The buffer
 * given to it becomes its own: it is given back to the allocator when the stream is cut or
 * cleared, and every packet cut out gets a buffer of its own from the allocator.
 */
public class MultiPacketImpl extends PacketImpl implements MultiPacket
{
  private static PacketFactory.MemoryAllocator s_memory_allocator = null;
  private static int s_max_packet_length = Integer.MAX_VALUE;

  private ArrayList m_packets = null;
  private Packet m_not_complete = null;

  public static void setMemoryAllocator(PacketFactory.MemoryAllocator memory_allocator)
  {
    s_memory_allocator = memory_allocator;
  }

  /**
   * Packets announcing a greater total length are rejected.
   */
  public static void setMaxPacketLength(int length)
  {
    s_max_packet_length = length;
  }

  private static PacketFactory.MemoryAllocator allocator()
  {
    return s_memory_allocator != null ? s_memory_allocator : MEMORY_ALLOCATOR;
  }

  public MultiPacketImpl(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
  }

  /**
   * Continues a stream with the bytes of a packet that was not complete, taking over its buffer.
   */
  public MultiPacketImpl(Packet not_complete) throws JMSException
  {
    super(not_complete.getBuffer(), not_complete.getOffset(), not_complete.getLength());
  }

  private static byte[] copy(byte[] buffer, int offset, int length)
  {
    byte[] copy = allocator().malloc(length);
    System.arraycopy(buffer, offset, copy, 0, length);
    return copy;
  }

  public void appendBufferToPacket(byte[] buffer, int offset, int length) throws JMSException
  {
    if (m_packets != null)
    {
      throw new JMSException("The packet stream has already been cut into packets");
    }
    int held = m_end - m_start;
    byte[] joined = allocator().malloc(held + length);
    System.arraycopy(m_buffer, m_start, joined, 0, held);
    System.arraycopy(buffer, offset, joined, held, length);
    allocator().free(m_buffer);
    setBuffer(joined, 0, held + length);
  }

  public RootIterator getPacketsIterator() throws JMSException
  {
    cut();
    return new RootIterator()
    {
      private int m_next = 0;

      public boolean isAtEnd()
      {
        return m_next >= m_packets.size();
      }

      public Object next()
      {
        return m_packets.get(m_next++);
      }
    };
  }

  public Packet getNotCompletePacket() throws JMSException
  {
    cut();
    return m_not_complete;
  }

  public void clear()
  {
    if (m_buffer != null)
    {
      allocator().free(m_buffer);
    }
    setBuffer(null, 0, 0);
  }

  /**
   * Copies every whole packet and the rest out of the held bytes, once, and gives the held
   * buffer back.
   */
  private void cut() throws JMSException
  {
    if (m_packets != null)
    {
      return;
    }
    ArrayList packets = new ArrayList();
    int pos = m_start;
    while (m_end - pos >= 4)
    {
      int length = getIntInternal(m_buffer, pos);
      if (length < HEADER_SIZE || length > s_max_packet_length)
      {
        throw new JMSException("Invalid packet length " + length + " in the packet stream");
      }
      if (m_end - pos < length)
      {
        break;
      }
      packets.add(new PacketImpl(copy(m_buffer, pos, length), 0, length));
      pos += length;
    }
    if (pos < m_end)
    {
      m_not_complete = new PacketImpl(copy(m_buffer, pos, m_end - pos), 0, m_end - pos);
    }
    m_packets = packets;
    clear();
  }
}
