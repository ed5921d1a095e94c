/*
 * Builds the fixed 12-byte reply that gives the client the id of a new producer, or wraps one that
 * has been received. The two-argument constructor writes both ids, and the buffer constructor only
 * wraps the given bytes.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Answers the creation of a producer. Layout: session id 0-3 and the producer id 4-11.
 */
public class ProducerCreateResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = PRODUCER_CREATE_RESPONSE;

  static final int POS_SESSION_ID  = 0; // int
  static final int POS_PRODUCER_ID = 4; // long

  /**
   * The 4-byte session id plus the 8-byte producer id makes 12 bytes.
   */
  static final int SIZE = 12;

  static
  {
    // Registers the readable name for the type id when the class is initialized.
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ProducerCreateResponse"
    );
  }

  public ProducerCreateResponse(
    int  session_id,
    long producer_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);
    setInt(POS_SESSION_ID, session_id);
    setLong(POS_PRODUCER_ID, producer_id);
  }

  public ProducerCreateResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
