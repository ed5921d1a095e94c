package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;

import javax.jms.JMSException;

/**
 * Answers the commit of a transacted session; the body is only the connection id and the session
 * id.
 */
public class SessionCommitResponse extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SESSION_COMMIT_RESPONSE;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "SessionCommitResponse"
    );
  }

  public SessionCommitResponse(
    long connection_id,
    int  session_id
  ) throws JMSException
  {
    super(TYPE_ID, 12, connection_id, session_id);
  }

  public SessionCommitResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }
}
