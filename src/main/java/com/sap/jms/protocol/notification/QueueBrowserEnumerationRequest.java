/*
 * Encodes a request for a queue browser to enumerate its messages, and reads the target browser id
 * back on the receiving side. The inherited base constructor writes the connection and session ids
 * at 0-11.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11 and the id of the queue browser at 12-19. The
 * browser then sends the messages of its queue.
 */
public class QueueBrowserEnumerationRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = QUEUE_BROWSER_ENUMERATION_REQUEST;

  static final int POS_BROWSER_ID = 12; // long

  /**
   * The 8-byte connection id, 4-byte session id and 8-byte browser id sum to 20.
   */
  static final int SIZE = 20;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "QueueBrowserEnumerationRequest"
    );
  }

  public QueueBrowserEnumerationRequest(
    long connection_id,
    int  session_id,
    long browser_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE, connection_id, session_id);
    // Writes the browser id at offset 12, after the ids the base constructor has written.
    setLong(POS_BROWSER_ID, browser_id);
  }

  public QueueBrowserEnumerationRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getBrowserID() throws BufferUnderflowException
  {
    // Returns the long at offset 12 that identifies which browser should enumerate.
    return getLong(POS_BROWSER_ID);
  }
}
