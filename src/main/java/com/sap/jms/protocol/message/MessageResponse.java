/*
 * Builds and reads the packet that answers produced messages with their ids. The array constructor
 * sizes the body with idsLength, then writes the session id, the count and each id with its length
 * prefix, in array order. The single-id constructor passes a one-element array, and the buffer
 * constructor wraps received bytes.
 */
package com.sap.jms.protocol.message;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithSessionID;

import javax.jms.JMSException;

/**
 * Answer to produced messages. Layout: int session id at 0, int count at 4, then per message its
 * id as an int byte count (-1 for null) and the bytes.
 */
public class MessageResponse extends PacketImpl implements PacketTypes, PacketWithSessionID
{
  public static final byte TYPE_ID = MESSAGE_RESPONSE;

  static final int POS_SESSION_ID  = 0;
  static final int POS_MESSAGE_IDS = 4;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(TYPE_ID, "MessageResponse");
  }

  public MessageResponse(int session_id, byte[] message_id) throws JMSException
  {
    this(session_id, new byte[][] {message_id});
  }

  public MessageResponse(int session_id, byte[][] message_ids) throws JMSException
  {
    // The body size is 4 bytes of session id, 4 of count, and 4 plus the byte count per id; for a
    // 16-byte id and a null id that is 4 + 4 + 20 + 4 = 32.
    super(TYPE_ID, POS_MESSAGE_IDS + 4 + idsLength(message_ids));
    setInt(POS_SESSION_ID, session_id);
    setPosition(POS_MESSAGE_IDS);
    writeInt(message_ids.length);
    for (int i = 0; i < message_ids.length; i++)
    {
      if (message_ids[i] == null)
      {
        writeInt(-1);
      }
      else
      {
        writeInt(message_ids[i].length);
        // The id bytes are copied straight into the buffer, so m_position is advanced by hand to
        // put the next length prefix right after them.
        System.arraycopy(message_ids[i], 0, m_buffer, m_position, message_ids[i].length);
        m_position += message_ids[i].length;
      }
    }
  }

  public MessageResponse(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
  }

  private static int idsLength(byte[][] message_ids)
  {
    int length = 0;
    for (int i = 0; i < message_ids.length; i++)
    {
      // A null id takes only its 4-byte -1 marker.
      length += 4 + (message_ids[i] == null ? 0 : message_ids[i].length);
    }
    return length;
  }

  public int getSessionID()
  {
    return getIntInternal(POS_SESSION_ID);
  }
}
