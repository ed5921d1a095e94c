/*
 * Encodes a request for a new session on a connection. The constructor writes the connection id
 * through the base class, then two single-byte settings. The getters decode those two bytes on the
 * receiving side.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, a transacted flag byte at 8 (1 = transacted) and the acknowledge
 * mode byte at 9.
 */
public class SessionCreateRequest extends PacketWithConnectionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SESSION_CREATE_REQUEST;

  static final int POS_TRANSACTED = 8;
  static final int POS_MODE       = 9;

  /**
   * The 8-byte connection id plus one transacted byte and one mode byte makes 10.
   */
  static final int SIZE = 10;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionCreateRequest"
    );
  }

  public SessionCreateRequest(
    long    connection_id,
    boolean transacted,
    byte    mode
  ) throws JMSException
  {
    super(TYPE_ID, SIZE, connection_id);
    // The boolean is stored as 1 or 0.
    setByte(POS_TRANSACTED, (byte)(transacted ? 1 : 0));
    setByte(POS_MODE, mode);
  }

  public SessionCreateRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public boolean isTransacted() throws BufferUnderflowException
  {
    // Any nonzero byte counts as transacted, not only 1.
    return getByte(POS_TRANSACTED) != 0;
  }

  public byte getMode() throws BufferUnderflowException
  {
    // The mode byte is returned exactly as sent; this class does not check its range.
    return getByte(POS_MODE);
  }
}
