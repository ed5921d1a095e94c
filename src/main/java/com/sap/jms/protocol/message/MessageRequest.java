package com.sap.jms.protocol.message;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.protocol.serialization.JMSInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * A JMS message; its packet type is the message kind (1 bytes, 2 text, 3 stream, 4 map, 5 object,
 * 6 generic). Body layout, positions relative to the body start:
 * <pre>
 *  0 long connection id      8 int session id        12 long consumer id
 * 20 int destination id     24 int reply-to id       28 long expiration
 * 36 long timestamp         44 byte delivery mode    45 byte priority
 * 46 byte flags (1 redelivered, 2 destination is a topic, 4 reply-to is a topic)
 * 60 int message body offset, from the packet start; 0 when the message has no body
 * 64 message id (int byte count, -1 for null, bytes), correlation id (string), JMS type
 *    (string), properties (int count, -1 for none, then per property a string name and a
 *    typed value)
 * </pre>
 * The message body runs from the body offset to the total length in the packet header: UTF-8
 * for text, the property encoding for map entries, Java serialization for objects, the bytes as
 * they are for bytes and stream messages.
 * <p>
 * Every setter writes into the buffer at once; one that changes the size of the variable part
 * or of the message body builds a new buffer, so the packet bytes are complete at any time and
 * flush() has nothing left to write. The JMS message id reads as "ID:" followed by two lower-case
 * hex digits per id byte.
 */
public class MessageRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithDestinationID, PacketWithConsumerID
{
  static final int POS_CONSUMER_ID      = 12;
  static final int POS_DESTINATION_ID   = 20;
  static final int POS_REPLY_TO_ID      = 24;
  static final int POS_EXPIRATION       = 28;
  static final int POS_TIMESTAMP        = 36;
  static final int POS_DELIVERY_MODE    = 44;
  static final int POS_PRIORITY         = 45;
  static final int POS_FLAGS            = 46;
  protected static final int POS_BODY_OFFSET = 60;
  static final int POS_VARIABLE         = 64;

  /**
   * The fixed part and an empty variable part: four -1 markers.
   */
  static final int SIZE = POS_VARIABLE + 16;

  static final byte FLAG_REDELIVERED       = 0x01;
  static final byte FLAG_DESTINATION_TOPIC = 0x02;
  static final byte FLAG_REPLY_TO_TOPIC    = 0x04;

  // segments of the variable part
  private static final int SEG_MESSAGE_ID     = 0;
  private static final int SEG_CORRELATION_ID = 1;
  private static final int SEG_TYPE           = 2;
  private static final int SEG_PROPERTIES     = 3;

  // tags of typed values
  private static final byte T_NULL    = 0;
  private static final byte T_BOOLEAN = 1;
  private static final byte T_BYTE    = 2;
  private static final byte T_SHORT   = 3;
  private static final byte T_CHAR    = 4;
  private static final byte T_INT     = 5;
  private static final byte T_LONG    = 6;
  private static final byte T_FLOAT   = 7;
  private static final byte T_DOUBLE  = 8;
  private static final byte T_STRING  = 9;
  private static final byte T_BYTES   = 10;

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(BYTES_MESSAGE, "BytesMessage");
    PacketTypesImpl.PACKET_NAMES.put(TEXT_MESSAGE, "TextMessage");
    PacketTypesImpl.PACKET_NAMES.put(STREAM_MESSAGE, "StreamMessage");
    PacketTypesImpl.PACKET_NAMES.put(MAP_MESSAGE, "MapMessage");
    PacketTypesImpl.PACKET_NAMES.put(OBJECT_MESSAGE, "ObjectMessage");
    PacketTypesImpl.PACKET_NAMES.put(GENERIC_MESSAGE, "Message");
  }

  public MessageRequest()
  {
    super();
  }

  public MessageRequest(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
  }

  /**
   * A message without id, properties and body; size is at least SIZE.
   */
  public MessageRequest(byte type, int size, long connection_id, int session_id) throws JMSException
  {
    super(type, Math.max(size, SIZE), connection_id, session_id);
    setPosition(POS_VARIABLE);
    for (int i = 0; i < 4; i++)
    {
      writeInt(-1);
    }
  }

  ///////////////////////////////////////////////////////////
  // fixed header fields
  ///////////////////////////////////////////////////////////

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
    return getJMSDestinationID();
  }

  public int getJMSDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }

  public void setJMSDestinationID(int destination_id) throws BufferOverflowException
  {
    setInt(POS_DESTINATION_ID, destination_id);
  }

  public boolean isDestinationTopic() throws BufferUnderflowException
  {
    return (getByte(POS_FLAGS) & FLAG_DESTINATION_TOPIC) != 0;
  }

  public void setDestinationTopic(boolean topic) throws BufferOverflowException
  {
    setFlag(FLAG_DESTINATION_TOPIC, topic);
  }

  public int getJMSReplyToID() throws BufferUnderflowException
  {
    return getInt(POS_REPLY_TO_ID);
  }

  public void setJMSReplyToID(int destination_id) throws BufferOverflowException
  {
    setInt(POS_REPLY_TO_ID, destination_id);
  }

  public boolean isJMSReplyToTopic() throws BufferUnderflowException
  {
    return (getByte(POS_FLAGS) & FLAG_REPLY_TO_TOPIC) != 0;
  }

  public void setJMSReplyToTopic(boolean topic) throws BufferOverflowException
  {
    setFlag(FLAG_REPLY_TO_TOPIC, topic);
  }

  public long getJMSExpiration() throws BufferUnderflowException
  {
    return getLong(POS_EXPIRATION);
  }

  public void setJMSExpiration(long expiration) throws BufferOverflowException
  {
    setLong(POS_EXPIRATION, expiration);
  }

  public long getJMSTimestamp() throws BufferUnderflowException
  {
    return getLong(POS_TIMESTAMP);
  }

  public void setJMSTimestamp(long timestamp) throws BufferOverflowException
  {
    setLong(POS_TIMESTAMP, timestamp);
  }

  public int getJMSDeliveryMode() throws BufferUnderflowException
  {
    return getByte(POS_DELIVERY_MODE);
  }

  public void setJMSDeliveryMode(int delivery_mode) throws BufferOverflowException
  {
    setByte(POS_DELIVERY_MODE, (byte) delivery_mode);
  }

  public int getJMSPriority() throws BufferUnderflowException
  {
    return getByte(POS_PRIORITY);
  }

  public void setJMSPriority(int priority) throws BufferOverflowException
  {
    setByte(POS_PRIORITY, (byte) priority);
  }

  public boolean getJMSRedelivered() throws BufferUnderflowException
  {
    return (getByte(POS_FLAGS) & FLAG_REDELIVERED) != 0;
  }

  public void setJMSRedelivered(boolean redelivered) throws BufferOverflowException
  {
    setFlag(FLAG_REDELIVERED, redelivered);
  }

  private void setFlag(byte flag, boolean on) throws BufferOverflowException
  {
    byte flags;
    try
    {
      flags = getByte(POS_FLAGS);
    }
    catch (BufferUnderflowException e)
    {
      throw new BufferOverflowException(e.getMessage());
    }
    setByte(POS_FLAGS, (byte) (on ? flags | flag : flags & ~flag));
  }

  /**
   * Where the message body starts, counted from the packet start; 0 when there is no body.
   */
  public int getMessageBodyOffset() throws BufferUnderflowException
  {
    return getInt(POS_BODY_OFFSET);
  }

  ///////////////////////////////////////////////////////////
  // variable header fields
  ///////////////////////////////////////////////////////////

  public byte[] getJMSMessageIDAsBytes() throws BufferUnderflowException
  {
    int length = getInt(POS_VARIABLE);
    if (length < 0)
    {
      return null;
    }
    getByte(POS_VARIABLE + 3 + length); // bounds check
    byte[] id = new byte[length];
    System.arraycopy(m_buffer, m_payload_start + POS_VARIABLE + 4, id, 0, length);
    return id;
  }

  /**
   * Takes the id as a byte[]; null removes it.
   */
  public void setJMSMessageIDAsBytes(Object message_id) throws BufferOverflowException
  {
    replaceSegment(SEG_MESSAGE_ID, encodeBytes((byte[]) message_id));
  }

  public String getJMSMessageID() throws BufferUnderflowException
  {
    byte[] id = getJMSMessageIDAsBytes();
    if (id == null)
    {
      return null;
    }
    StringBuffer text = new StringBuffer(3 + 2 * id.length);
    text.append("ID:");
    for (int i = 0; i < id.length; i++)
    {
      text.append(HEX[(id[i] >> 4) & 0x0F]).append(HEX[id[i] & 0x0F]);
    }
    return text.toString();
  }

  public String getJMSCorrelationID() throws BufferUnderflowException
  {
    return getString(segments()[SEG_CORRELATION_ID]);
  }

  public void setJMSCorrelationID(String correlation_id) throws BufferOverflowException
  {
    replaceSegment(SEG_CORRELATION_ID, encodeString(correlation_id));
  }

  public String getJMSType() throws BufferUnderflowException
  {
    return getString(segments()[SEG_TYPE]);
  }

  public void setJMSType(String type) throws BufferOverflowException
  {
    replaceSegment(SEG_TYPE, encodeString(type));
  }

  /**
   * A new map of the message properties on every call, or null when the message has none.
   */
  public HashMapObjectObject getMessageProperties() throws BufferUnderflowException
  {
    return readMap(new int[] {segments()[SEG_PROPERTIES]});
  }

  /**
   * null removes the properties. Values are Boolean, Byte, Short, Integer, Long, Float, Double
   * or String.
   */
  public void setMessageProperties(HashMapObjectObject properties) throws JMSException
  {
    replaceSegment(SEG_PROPERTIES, encodeMap(properties, false));
  }

  /**
   * The properties together with the header fields a message selector may name: JMSDeliveryMode
   * ("PERSISTENT" or "NON_PERSISTENT"), JMSPriority, JMSTimestamp, and JMSMessageID,
   * JMSCorrelationID and JMSType when they are set.
   */
  public HashMapObjectObject getMessageFilterProperties() throws BufferUnderflowException
  {
    HashMapObjectObject properties = getMessageProperties();
    if (properties == null)
    {
      properties = new HashMapObjectObject();
    }
    properties.put("JMSDeliveryMode",
      getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT");
    properties.put("JMSPriority", new Integer(getJMSPriority()));
    properties.put("JMSTimestamp", new Long(getJMSTimestamp()));
    putIfSet(properties, "JMSMessageID", getJMSMessageID());
    putIfSet(properties, "JMSCorrelationID", getJMSCorrelationID());
    putIfSet(properties, "JMSType", getJMSType());
    return properties;
  }

  private static void putIfSet(HashMapObjectObject properties, String name, String value)
  {
    if (value != null)
    {
      properties.put(name, value);
    }
  }

  ///////////////////////////////////////////////////////////
  // message body
  ///////////////////////////////////////////////////////////

  /**
   * The body as the message kind holds it: String, HashMapObjectObject, the deserialized object,
   * or byte[] for bytes, stream and generic messages; null when there is none.
   */
  public Object getMessageBody() throws JMSException
  {
    int body_offset = getHeldBodyOffset();
    if (body_offset == 0)
    {
      return null;
    }
    int start = m_start + body_offset;
    int length = getIntInternal(m_buffer, m_start) - body_offset;
    switch (getPacketType())
    {
      case TEXT_MESSAGE:
        return decodeUTF8(m_buffer, start, length);
      case MAP_MESSAGE:
        return readMap(new int[] {start - m_payload_start});
      case OBJECT_MESSAGE:
        try
        {
          ClassLoader loader = Thread.currentThread().getContextClassLoader();
          JMSInputStream in = new JMSInputStream(new ByteArrayInputStream(m_buffer, start, length),
            loader != null ? loader : MessageRequest.class.getClassLoader());
          return in.readObject();
        }
        catch (Exception e)
        {
          MessageFormatException mfe = new MessageFormatException("Cannot read the object body: " + e);
          mfe.setLinkedException(e);
          throw mfe;
        }
      default:
        byte[] bytes = new byte[length];
        System.arraycopy(m_buffer, start, bytes, 0, length);
        return bytes;
    }
  }

  /**
   * The body's bytes as the message holds them, an object body still serialized; null when there
   * is none.
   */
  public byte[] getMessageBodyBytes() throws JMSException
  {
    int body_offset = getHeldBodyOffset();
    if (body_offset == 0)
    {
      return null;
    }
    byte[] bytes = new byte[getIntInternal(m_buffer, m_start) - body_offset];
    System.arraycopy(m_buffer, m_start + body_offset, bytes, 0, bytes.length);
    return bytes;
  }

  /**
   * The body offset, 0 when there is no body; throws when the body is not in the buffer.
   */
  private int getHeldBodyOffset() throws BufferUnderflowException
  {
    int body_offset = getMessageBodyOffset();
    int total = getIntInternal(m_buffer, m_start);
    if (body_offset != 0 && (body_offset < HEADER_SIZE || total < body_offset || m_end - m_start < total))
    {
      throw new BufferUnderflowException("Message body not in the buffer: body offset " + body_offset
        + ", total size " + total + ", " + (m_end - m_start) + " bytes held");
    }
    return body_offset;
  }

  /**
   * Sets the body the way the message kind holds it (see getMessageBody); null removes it.
   */
  public void setMessageBody(Object body) throws JMSException
  {
    byte[] bytes;
    try
    {
      if (body == null)
      {
        bytes = null;
      }
      else if (getPacketType() == TEXT_MESSAGE)
      {
        bytes = encodeUTF8((String) body);
      }
      else if (getPacketType() == MAP_MESSAGE)
      {
        bytes = encodeMap((HashMapObjectObject) body, true);
      }
      else if (getPacketType() == OBJECT_MESSAGE)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(body);
        objects.close();
        bytes = out.toByteArray();
      }
      else
      {
        bytes = (byte[]) body;
      }
    }
    catch (JMSException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      MessageFormatException mfe = new MessageFormatException("Cannot write the message body: " + e);
      mfe.setLinkedException(e);
      throw mfe;
    }
    replaceBody(bytes, bytes == null ? 0 : bytes.length);
  }

  /**
   * Sets the first length bytes of body as the body, as they are.
   */
  public void setMessageBody(byte[] body, int length) throws BufferOverflowException
  {
    replaceBody(body, length);
  }

  public void setMessageBodyAndType(Object body, byte type) throws JMSException
  {
    m_buffer[m_start + POS_TYPE] = type;
    setMessageBody(body);
  }

  ///////////////////////////////////////////////////////////
  // buffer rebuilding
  ///////////////////////////////////////////////////////////

  /**
   * Where the header part ends, counted from the packet start.
   */
  private int headerEnd() throws BufferUnderflowException
  {
    int body_offset = getMessageBodyOffset();
    return body_offset != 0 ? body_offset : m_end - m_start;
  }

  /**
   * The body positions at which the four parts of the variable header start, and where the last
   * one ends.
   */
  private int[] segments() throws BufferUnderflowException
  {
    int[] start = new int[5];
    int pos = POS_VARIABLE;
    start[SEG_MESSAGE_ID] = pos;
    int length = getInt(pos);
    pos += 4 + Math.max(length, 0);
    start[SEG_CORRELATION_ID] = pos;
    length = getInt(pos);
    pos += 4 + Math.max(length, 0);
    start[SEG_TYPE] = pos;
    length = getInt(pos);
    pos += 4 + Math.max(length, 0);
    start[SEG_PROPERTIES] = pos;
    int[] cursor = {pos};
    readMap(cursor);
    start[4] = cursor[0];
    if (start[4] > headerEnd() - HEADER_SIZE)
    {
      throw new BufferUnderflowException("Message header runs into the message body");
    }
    return start;
  }

  /**
   * Builds a new buffer in which one part of the variable header is replaced by the given bytes;
   * the message body, as far as it is held, follows the new header directly.
   */
  private void replaceSegment(int segment, byte[] bytes) throws BufferOverflowException
  {
    try
    {
      int[] start = segments();
      int body_offset = getMessageBodyOffset();
      int head = HEADER_SIZE + start[segment];
      int tail = HEADER_SIZE + start[segment + 1];
      int var_end = HEADER_SIZE + start[4];
      int header_end = head + bytes.length + var_end - tail;
      int held = body_offset == 0 ? 0 : m_end - m_start - body_offset;
      int total = body_offset == 0 ? header_end : header_end + getIntInternal(m_buffer, m_start) - body_offset;
      byte[] buffer = MEMORY_ALLOCATOR.malloc(header_end + held);
      System.arraycopy(m_buffer, m_start, buffer, 0, head);
      System.arraycopy(bytes, 0, buffer, head, bytes.length);
      System.arraycopy(m_buffer, m_start + tail, buffer, head + bytes.length, var_end - tail);
      System.arraycopy(m_buffer, m_end - held, buffer, header_end, held);
      install(buffer, header_end + held, total, body_offset == 0 ? 0 : header_end);
    }
    catch (BufferUnderflowException e)
    {
      throw new BufferOverflowException(e.getMessage());
    }
  }

  /**
   * Builds a new buffer holding the header part and the first length bytes of body.
   */
  private void replaceBody(byte[] body, int length) throws BufferOverflowException
  {
    try
    {
      int header_end = HEADER_SIZE + segments()[4];
      int total = header_end + (body == null ? 0 : length);
      byte[] buffer = MEMORY_ALLOCATOR.malloc(total);
      System.arraycopy(m_buffer, m_start, buffer, 0, header_end);
      if (body != null)
      {
        System.arraycopy(body, 0, buffer, header_end, length);
      }
      install(buffer, total, total, body == null ? 0 : header_end);
    }
    catch (BufferUnderflowException e)
    {
      throw new BufferOverflowException(e.getMessage());
    }
  }

  private void install(byte[] buffer, int length, int total, int body_offset)
  {
    m_buffer = buffer;
    m_start = 0;
    m_end = length;
    m_payload_start = HEADER_SIZE;
    m_position = HEADER_SIZE;
    setIntInternal(buffer, POS_LENGTH, total);
    setIntInternal(POS_BODY_OFFSET, body_offset);
  }

  ///////////////////////////////////////////////////////////
  // encoding of strings and typed maps
  ///////////////////////////////////////////////////////////

  private static byte[] encodeString(String value)
  {
    return encodeBytes(value == null ? null : encodeUTF8(value));
  }

  /**
   * An int byte count (-1 for null) and the bytes.
   */
  private static byte[] encodeBytes(byte[] bytes)
  {
    byte[] segment = new byte[bytes == null ? 4 : 4 + bytes.length];
    setIntInternal(segment, 0, bytes == null ? -1 : bytes.length);
    if (bytes != null)
    {
      System.arraycopy(bytes, 0, segment, 4, bytes.length);
    }
    return segment;
  }

  /**
   * An int count (-1 for null) and per entry the name as a string, a type tag and the value.
   * Characters and byte arrays are map entry types only.
   */
  private static byte[] encodeMap(HashMapObjectObject map, boolean map_entries) throws MessageFormatException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] number = new byte[8];
    if (map == null)
    {
      setIntInternal(number, 0, -1);
      out.write(number, 0, 4);
      return out.toByteArray();
    }
    setIntInternal(number, 0, map.size());
    out.write(number, 0, 4);
    Enumeration names = map.keys();
    while (names.hasMoreElements())
    {
      Object name = names.nextElement();
      Object value = map.get(name);
      byte[] bytes = encodeString(name.toString());
      out.write(bytes, 0, bytes.length);
      if (value == null)
      {
        out.write(T_NULL);
      }
      else if (value instanceof Boolean)
      {
        out.write(T_BOOLEAN);
        out.write(((Boolean) value).booleanValue() ? 1 : 0);
      }
      else if (value instanceof Byte)
      {
        out.write(T_BYTE);
        out.write(((Byte) value).byteValue());
      }
      else if (value instanceof Short)
      {
        out.write(T_SHORT);
        setIntInternal(number, 0, ((Short) value).shortValue());
        out.write(number, 2, 2);
      }
      else if (value instanceof Character && map_entries)
      {
        out.write(T_CHAR);
        setIntInternal(number, 0, ((Character) value).charValue());
        out.write(number, 2, 2);
      }
      else if (value instanceof Integer)
      {
        out.write(T_INT);
        setIntInternal(number, 0, ((Integer) value).intValue());
        out.write(number, 0, 4);
      }
      else if (value instanceof Long)
      {
        out.write(T_LONG);
        setLongInternal(number, 0, ((Long) value).longValue());
        out.write(number, 0, 8);
      }
      else if (value instanceof Float)
      {
        out.write(T_FLOAT);
        setIntInternal(number, 0, Float.floatToIntBits(((Float) value).floatValue()));
        out.write(number, 0, 4);
      }
      else if (value instanceof Double)
      {
        out.write(T_DOUBLE);
        setLongInternal(number, 0, Double.doubleToLongBits(((Double) value).doubleValue()));
        out.write(number, 0, 8);
      }
      else if (value instanceof String)
      {
        out.write(T_STRING);
        bytes = encodeString((String) value);
        out.write(bytes, 0, bytes.length);
      }
      else if (value instanceof byte[] && map_entries)
      {
        out.write(T_BYTES);
        bytes = (byte[]) value;
        setIntInternal(number, 0, bytes.length);
        out.write(number, 0, 4);
        out.write(bytes, 0, bytes.length);
      }
      else
      {
        throw new MessageFormatException("Unsupported value type " + value.getClass().getName() + " of " + name);
      }
    }
    return out.toByteArray();
  }

  /**
   * Reads what encodeMap wrote from body position cursor[0] and moves the cursor past it. The
   * cursor is the caller's, so readers on several threads do not disturb each other.
   */
  private HashMapObjectObject readMap(int[] cursor) throws BufferUnderflowException
  {
    int count = readInt(cursor);
    if (count < 0)
    {
      return null;
    }
    HashMapObjectObject map = new HashMapObjectObject();
    for (int i = 0; i < count; i++)
    {
      String name = readString(cursor);
      byte tag = readByte(cursor);
      Object value;
      switch (tag)
      {
        case T_NULL:
          value = null;
          break;
        case T_BOOLEAN:
          value = Boolean.valueOf(readByte(cursor) != 0);
          break;
        case T_BYTE:
          value = new Byte(readByte(cursor));
          break;
        case T_SHORT:
          value = new Short((short) ((readByte(cursor) << 8) | (readByte(cursor) & 0xFF)));
          break;
        case T_CHAR:
          value = new Character((char) ((readByte(cursor) << 8) | (readByte(cursor) & 0xFF)));
          break;
        case T_INT:
          value = new Integer(readInt(cursor));
          break;
        case T_LONG:
          value = new Long(getLong(cursor[0]));
          cursor[0] += 8;
          break;
        case T_FLOAT:
          value = new Float(Float.intBitsToFloat(readInt(cursor)));
          break;
        case T_DOUBLE:
          value = new Double(Double.longBitsToDouble(getLong(cursor[0])));
          cursor[0] += 8;
          break;
        case T_STRING:
          value = readString(cursor);
          break;
        case T_BYTES:
          int length = readInt(cursor);
          if (length < 0)
          {
            throw new BufferUnderflowException("Invalid byte array length " + length + " of " + name);
          }
          if (length > 0)
          {
            getByte(cursor[0] + length - 1); // bounds check
          }
          byte[] bytes = new byte[length];
          System.arraycopy(m_buffer, m_payload_start + cursor[0], bytes, 0, length);
          cursor[0] += length;
          value = bytes;
          break;
        default:
          throw new BufferUnderflowException("Unknown value type " + tag + " of " + name);
      }
      map.put(name, value);
    }
    return map;
  }

  private int readInt(int[] cursor) throws BufferUnderflowException
  {
    int value = getInt(cursor[0]);
    cursor[0] += 4;
    return value;
  }

  private byte readByte(int[] cursor) throws BufferUnderflowException
  {
    return getByte(cursor[0]++);
  }

  private String readString(int[] cursor) throws BufferUnderflowException
  {
    String value = getString(cursor[0]);
    cursor[0] += value == null ? 4 : 4 + getInt(cursor[0]);
    return value;
  }
}
