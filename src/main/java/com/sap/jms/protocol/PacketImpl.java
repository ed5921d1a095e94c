package com.sap.jms.protocol;

import com.sap.jms.util.PrintfWriter;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

/**
 * A packet held in one byte range m_buffer[m_start .. m_end). The header is 14 bytes: [0-3] total
 * length, [4] type, [5-12] request id, [13] unused; the body follows from m_payload_start. All
 * integers are big-endian. The m_* fields are absolute indices into m_buffer; every positional
 * accessor takes a position relative to the body start.
 * <p>
 * Strings are written as an int byte count (-1 for null) and their UTF-8 bytes, string arrays as
 * an int element count (-1 for null) and their strings.
 */
public class PacketImpl implements Packet, Cloneable
{
  public static final int HEADER_SIZE = 14;

  protected static final int POS_LENGTH     = 0;
  protected static final int POS_TYPE       = 4;
  protected static final int POS_REQUEST_ID = 5;

  /**
   * Gives the buffers of allocated packets; the factory installs its allocator here.
   */
  public static PacketFactory.MemoryAllocator MEMORY_ALLOCATOR = new PacketFactory.MemoryAllocator()
  {
    public byte[] malloc(int size)
    {
      return new byte[size];
    }

    public void free(byte[] memory)
    {
    }
  };

  protected byte[] m_buffer;
  protected int m_start;
  protected int m_end;
  protected int m_payload_start;
  protected int m_position;

  /**
   * An empty packet, to be given its bytes through setBuffer.
   */
  public PacketImpl()
  {
  }

  public PacketImpl(byte type, int size) throws JMSException
  {
    allocate(type, size);
  }

  /**
   * Wraps received bytes without copying them.
   */
  public PacketImpl(byte[] buffer, int offset, int length)
  {
    wrap(buffer, offset, length);
  }

  /**
   * Takes a zeroed buffer for a header and size body bytes from the allocator and writes the
   * length and type. A negative size counts as 0.
   */
  protected void allocate(byte type, int size) throws JMSException
  {
    if (size < 0)
    {
      size = 0;
    }
    int length = HEADER_SIZE + size;
    byte[] buffer = MEMORY_ALLOCATOR.malloc(length);
    for (int i = 0; i < length; i++)
    {
      buffer[i] = 0;
    }
    wrap(buffer, 0, length);
    setIntInternal(buffer, POS_LENGTH, length);
    buffer[POS_TYPE] = type;
  }

  private void wrap(byte[] buffer, int offset, int length)
  {
    m_buffer = buffer;
    m_start = offset;
    m_end = offset + length;
    m_payload_start = offset + HEADER_SIZE;
    m_position = m_payload_start;
  }

  ///////////////////////////////////////////////////////////
  // Packet
  ///////////////////////////////////////////////////////////

  public byte getPacketType()
  {
    return m_buffer[m_start + POS_TYPE];
  }

  public byte[] getBuffer()
  {
    return m_buffer;
  }

  public int getOffset()
  {
    return m_start;
  }

  public int getLength()
  {
    return m_end - m_start;
  }

  public void setBuffer(byte[] buffer, int offset, int length)
  {
    wrap(buffer, offset, length);
  }

  public long getRequestID()
  {
    return getLongInternal(m_buffer, m_start + POS_REQUEST_ID);
  }

  public void setRequestID(long request_id)
  {
    setLongInternal(m_buffer, m_start + POS_REQUEST_ID, request_id);
  }

  public void clearBuffer()
  {
    if (m_buffer != null)
    {
      MEMORY_ALLOCATOR.free(m_buffer);
    }
    m_buffer = null;
    m_start = 0;
    m_end = 0;
    m_payload_start = 0;
    m_position = 0;
  }

  /**
   * Same class, all fields copied, and the packet bytes copied into a buffer of their own.
   */
  public Object clone()
  {
    PacketImpl copy;
    try
    {
      copy = (PacketImpl) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
    if (m_buffer != null)
    {
      int length = m_end - m_start;
      copy.m_buffer = MEMORY_ALLOCATOR.malloc(length);
      System.arraycopy(m_buffer, m_start, copy.m_buffer, 0, length);
      copy.m_start = 0;
      copy.m_end = length;
      copy.m_payload_start = m_payload_start - m_start;
      copy.m_position = m_position - m_start;
    }
    return copy;
  }

  /**
   * Writes values kept outside the buffer into it. Plain packets write every value at once, so
   * there is nothing to do; subclasses that keep values aside override it.
   */
  public void flush() throws JMSException
  {
  }

  ///////////////////////////////////////////////////////////
  // body access, positions relative to the body start
  ///////////////////////////////////////////////////////////

  private int checkRead(int pos, int count) throws BufferUnderflowException
  {
    int abs = m_payload_start + pos;
    if (m_buffer == null || pos < 0 || count < 0 || abs > m_end - count)
    {
      throw new BufferUnderflowException("Cannot read " + count + " bytes at body position " + pos
        + " of a packet with " + (m_end - m_payload_start) + " body bytes");
    }
    return abs;
  }

  private int checkWrite(int pos, int count) throws BufferOverflowException
  {
    int abs = m_payload_start + pos;
    if (m_buffer == null || pos < 0 || count < 0 || abs > m_end - count)
    {
      throw new BufferOverflowException("Cannot write " + count + " bytes at body position " + pos
        + " of a packet with " + (m_end - m_payload_start) + " body bytes");
    }
    return abs;
  }

  public byte getByte(int pos) throws BufferUnderflowException
  {
    return m_buffer[checkRead(pos, 1)];
  }

  public void setByte(int pos, byte value) throws BufferOverflowException
  {
    m_buffer[checkWrite(pos, 1)] = value;
  }

  public int getInt(int pos) throws BufferUnderflowException
  {
    return getIntInternal(m_buffer, checkRead(pos, 4));
  }

  public void setInt(int pos, int value) throws BufferOverflowException
  {
    setIntInternal(m_buffer, checkWrite(pos, 4), value);
  }

  public long getLong(int pos) throws BufferUnderflowException
  {
    return getLongInternal(m_buffer, checkRead(pos, 8));
  }

  public void setLong(int pos, long value) throws BufferOverflowException
  {
    setLongInternal(m_buffer, checkWrite(pos, 8), value);
  }

  /**
   * getInt without the bounds check.
   */
  public int getIntInternal(int pos)
  {
    return getIntInternal(m_buffer, m_payload_start + pos);
  }

  /**
   * setInt without the bounds check.
   */
  public void setIntInternal(int pos, int value)
  {
    setIntInternal(m_buffer, m_payload_start + pos, value);
  }

  public String getString(int pos) throws BufferUnderflowException
  {
    int length = getInt(pos);
    if (length < 0)
    {
      return null;
    }
    int abs = checkRead(pos + 4, length);
    return decodeUTF8(m_buffer, abs, length);
  }

  /**
   * Returns the position after the string.
   */
  public int setUTF8(int pos, String value) throws BufferOverflowException
  {
    if (value == null)
    {
      setInt(pos, -1);
      return pos + 4;
    }
    byte[] bytes = encodeUTF8(value);
    int abs = checkWrite(pos, 4 + bytes.length);
    setIntInternal(m_buffer, abs, bytes.length);
    System.arraycopy(bytes, 0, m_buffer, abs + 4, bytes.length);
    return pos + 4 + bytes.length;
  }

  public String[] getStringArray(int pos) throws BufferUnderflowException
  {
    int count = getInt(pos);
    if (count < 0)
    {
      return null;
    }
    // each element takes at least its 4-byte length
    if (count > (m_end - m_payload_start - pos - 4) / 4)
    {
      throw new BufferUnderflowException("Invalid string array length " + count + " at body position " + pos);
    }
    String[] values = new String[count];
    pos += 4;
    for (int i = 0; i < count; i++)
    {
      values[i] = getString(pos);
      pos += values[i] == null ? 4 : 4 + utf8Length(values[i]);
    }
    return values;
  }

  /**
   * Returns the position after the array.
   */
  public int setUTF8Array(int pos, String[] values) throws BufferOverflowException
  {
    checkWrite(pos, strlenUTF8(values));
    if (values == null)
    {
      setInt(pos, -1);
      return pos + 4;
    }
    setInt(pos, values.length);
    pos += 4;
    for (int i = 0; i < values.length; i++)
    {
      pos = setUTF8(pos, values[i]);
    }
    return pos;
  }

  ///////////////////////////////////////////////////////////
  // sequential access from the current position
  ///////////////////////////////////////////////////////////

  public void setPosition(int pos)
  {
    m_position = m_payload_start + pos;
  }

  public int readInt() throws BufferUnderflowException
  {
    int value = getInt(m_position - m_payload_start);
    m_position += 4;
    return value;
  }

  public long readLong() throws BufferUnderflowException
  {
    long value = getLong(m_position - m_payload_start);
    m_position += 8;
    return value;
  }

  public void writeInt(int value) throws BufferOverflowException
  {
    setInt(m_position - m_payload_start, value);
    m_position += 4;
  }

  public void writeLong(long value) throws BufferOverflowException
  {
    setLong(m_position - m_payload_start, value);
    m_position += 8;
  }

  ///////////////////////////////////////////////////////////
  // static helpers, absolute offsets
  ///////////////////////////////////////////////////////////

  public static int getIntInternal(byte[] buffer, int offset)
  {
    return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
      | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
  }

  /**
   * Returns the offset after the int.
   */
  public static int setIntInternal(byte[] buffer, int offset, int value)
  {
    buffer[offset] = (byte) (value >>> 24);
    buffer[offset + 1] = (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
    return offset + 4;
  }

  public static long getLongInternal(byte[] buffer, int offset)
  {
    return ((long) getIntInternal(buffer, offset) << 32) | (getIntInternal(buffer, offset + 4) & 0xFFFFFFFFL);
  }

  /**
   * Returns the offset after the long.
   */
  public static int setLongInternal(byte[] buffer, int offset, long value)
  {
    setIntInternal(buffer, offset, (int) (value >>> 32));
    return setIntInternal(buffer, offset + 4, (int) value);
  }

  /**
   * The bytes setUTF8 writes for the string, its length prefix included.
   */
  public static int strlenUTF8(String value)
  {
    return value == null ? 4 : 4 + utf8Length(value);
  }

  /**
   * The bytes setUTF8Array writes for the array, its count and length prefixes included.
   */
  public static int strlenUTF8(String[] values)
  {
    int length = 4;
    if (values != null)
    {
      for (int i = 0; i < values.length; i++)
      {
        length += strlenUTF8(values[i]);
      }
    }
    return length;
  }

  private static int utf8Length(String value)
  {
    return encodeUTF8(value).length;
  }

  protected static byte[] encodeUTF8(String value)
  {
    try
    {
      return value.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new InternalError(e.toString());
    }
  }

  protected static String decodeUTF8(byte[] buffer, int offset, int length)
  {
    try
    {
      return new String(buffer, offset, length, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new InternalError(e.toString());
    }
  }

  ///////////////////////////////////////////////////////////
  // trace output
  ///////////////////////////////////////////////////////////

  /**
   * Prints the header; subclasses add their fields after calling it.
   */
  protected void toString(PrintfWriter out, PrintfWriter.Arg args) throws Exception
  {
    out.println("------------------------------ Packet Header -------------------------------------");
    args.add("PacketType:"); args.add(PacketTypesImpl.getName(getPacketType()));
    args.add("Length:"); args.add(getLength());
    args.add("RequestID:"); args.add(getRequestID());
    out.printf("%-30s %-s\n%-30s %-d\n%-30s %-d\n", args);
  }

  public String toString()
  {
    if (m_buffer == null)
    {
      return getClass().getName() + "(no buffer)";
    }
    StringWriter text = new StringWriter();
    PrintfWriter out = new PrintfWriter(text, false);
    try
    {
      toString(out, new PrintfWriter.Arg());
    }
    catch (Exception e)
    {
      out.println(e.toString());
    }
    out.flush();
    return text.toString();
  }
}
