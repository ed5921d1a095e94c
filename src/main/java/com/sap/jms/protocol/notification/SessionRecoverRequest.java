package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Asks to recover a session. The arrays hold the unacknowledged messages of each consumer; they are
 * delivered again. Same layout as MessageAcknowledgeRequest.
 */
public class SessionRecoverRequest extends MessageAcknowledgeRequest
{
  public static final byte TYPE_ID = SESSION_RECOVER_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionRecoverRequest"
    );
  }

  public SessionRecoverRequest(
    long   connection_id,
    int    session_id,
    long[] consumer_ids,
    int[]  message_counts
  ) throws JMSException
  {
    super(TYPE_ID, connection_id, session_id, consumer_ids, message_counts);
  }

  public SessionRecoverRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
