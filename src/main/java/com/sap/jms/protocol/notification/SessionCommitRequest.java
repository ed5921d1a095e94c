package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Asks to commit a transacted session. The arrays hold the acknowledgements sent with the commit;
 * they are committed together with those the transaction log holds. Same layout as
 * MessageAcknowledgeRequest.
 */
public class SessionCommitRequest extends MessageAcknowledgeRequest
{
  public static final byte TYPE_ID = SESSION_COMMIT_REQUEST;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionCommitRequest"
    );
  }

  public SessionCommitRequest(
    long   connection_id,
    int    session_id,
    long[] consumer_ids,
    int[]  message_counts
  ) throws JMSException
  {
    super(TYPE_ID, connection_id, session_id, consumer_ids, message_counts);
  }

  public SessionCommitRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
