package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.protocol.PacketWithConsumerIDsAndMessageCounts;
import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

/**
 * Layout: connection id 0-7, session id 8-11, then from 12 an int count followed by that many
 * 8-byte consumer ids, then an int count followed by that many int message counts (the messages
 * of each consumer that the request concerns). The session commit, rollback and recover requests
 * share this layout under their own type codes.
 */
public class MessageAcknowledgeRequest extends PacketWithConnectionIDAndSessionIDImpl
  implements PacketTypes, PacketWithConsumerIDsAndMessageCounts
{
  public static final byte TYPE_ID = MESSAGE_ACKNOWLEDGE_REQUEST;

  static final int POS_CONSUMER_IDS = 12; // array

  static final int SIZE = 12;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "MessageAcknowledgeRequest"
    );
  }

  public MessageAcknowledgeRequest(
    long   connection_id,
    int    session_id,
    long[] consumer_ids,
    int[]  message_counts
  ) throws JMSException
  {
    this(TYPE_ID, connection_id, session_id, consumer_ids, message_counts);
  }

  protected MessageAcknowledgeRequest(
    byte   type,
    long   connection_id,
    int    session_id,
    long[] consumer_ids,
    int[]  message_counts
  ) throws JMSException
  {
    super(
      type,
      SIZE + 4 + consumer_ids.length * 8 + 4 + message_counts.length * 4,
      connection_id,
      session_id
    );

    setPosition(POS_CONSUMER_IDS);
    writeInt(consumer_ids.length);
    for (int i = 0; i < consumer_ids.length; i++)
    {
      writeLong(consumer_ids[i]);
    }
    writeInt(message_counts.length);
    for (int i = 0; i < message_counts.length; i++)
    {
      writeInt(message_counts[i]);
    }
  }

  public MessageAcknowledgeRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public long[] getConsumerIDs() throws JMSException
  {
    setPosition(POS_CONSUMER_IDS);
    long[] consumer_ids = new long[readCount(8)];
    for (int i = 0; i < consumer_ids.length; i++)
    {
      consumer_ids[i] = readLong();
    }
    return consumer_ids;
  }

  public int[] getMessageCounts() throws JMSException
  {
    setPosition(POS_CONSUMER_IDS);
    // skips the consumer ids
    int consumer_count = readCount(8);
    setPosition(POS_CONSUMER_IDS + 4 + consumer_count * 8);
    int[] message_counts = new int[readCount(4)];
    for (int i = 0; i < message_counts.length; i++)
    {
      message_counts[i] = readInt();
    }
    return message_counts;
  }

  /**
   * Reads an array length and rejects one that the rest of the body cannot hold, so a malformed
   * packet cannot make the reader allocate a huge array.
   */
  private int readCount(int element_size) throws BufferUnderflowException
  {
    int count = readInt();
    if (count < 0 || count > (m_end - m_position) / element_size)
    {
      throw new BufferUnderflowException("Invalid array length: " + count);
    }
    return count;
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    long[] consumer_ids   = getConsumerIDs();
    int [] message_counts = getMessageCounts();
    for (int i = 0; i < consumer_ids.length && i < message_counts.length; i++)
    {
      args.add("ConsumerID:"); args.add(consumer_ids[i]);
      args.add("MessageCount:"); args.add(message_counts[i]);
      out.printf("%-30s %-x\n%-30s %-d\n", args);
    }
  }
}
