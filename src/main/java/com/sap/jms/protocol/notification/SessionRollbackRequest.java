package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Asks to roll back a transacted session. The arrays hold the messages the session has received so
 * far; they are delivered again together with those acknowledged in the transaction log. Same
 * layout as MessageAcknowledgeRequest.
 */
public class SessionRollbackRequest extends MessageAcknowledgeRequest
{
  public static final byte TYPE_ID = SESSION_ROLLBACK_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionRollbackRequest"
    );
  }

  public SessionRollbackRequest(
    long   connection_id,
    int    session_id,
    long[] consumer_ids,
    int[]  message_counts
  ) throws JMSException
  {
    super(TYPE_ID, connection_id, session_id, consumer_ids, message_counts);
  }

  public SessionRollbackRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
