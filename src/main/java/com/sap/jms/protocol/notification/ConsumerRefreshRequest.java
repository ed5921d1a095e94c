/*
 * Decodes a consumer refresh request from received bytes. Only the wrapping constructor exists, so
 * this class reads the packet but does not build it. The getters read the consumer id and
 * destination id at fixed offsets from the start of the body.
 */
package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithDestinationID;

/**
 * Asks the destination's agent to process a consumer again. Layout: consumer id 0-7 and its
 * destination id 8-11.
 */
public class ConsumerRefreshRequest extends PacketImpl
  implements PacketTypes, PacketWithConsumerID, PacketWithDestinationID
{
  public static final byte TYPE_ID = CONSUMER_REFRESH_REQUEST;

  static final int POS_CONSUMER_ID    = 0; // long
  /**
   * This follows directly after the 8-byte consumer id, because no connection or session id
   * precedes it.
   */
  static final int POS_DESTINATION_ID = 8; // int

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConsumerRefreshRequest"
    );
  }

  public ConsumerRefreshRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long getConsumerID() throws BufferUnderflowException
  {
    return getLong(POS_CONSUMER_ID);
  }

  public int getDestinationID() throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }
}
