/*
 * Builds the fixed 12-byte reply to an enumeration request, or wraps one that has been received.
 * No getters are declared here, so fields are read through inherited accessors.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers an enumeration request once the browser has started sending. Layout: session id 0-3 and
 * the browser id 4-11.
 */
public class QueueBrowserEnumerationResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = QUEUE_BROWSER_ENUMERATION_RESPONSE;

  static final int POS_SESSION_ID = 0; // int
  static final int POS_BROWSER_ID = 4; // long

  /**
   * The 4-byte session id plus the 8-byte browser id makes 12 bytes.
   */
  static final int SIZE = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "QueueBrowserEnumerationResponse"
    );
  }

  public QueueBrowserEnumerationResponse(
    int  session_id,
    long browser_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);
    setInt(POS_SESSION_ID, session_id);
    // The browser id goes at offset 4, right after the 4-byte session id.
    setLong(POS_BROWSER_ID, browser_id);
  }

  public QueueBrowserEnumerationResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
