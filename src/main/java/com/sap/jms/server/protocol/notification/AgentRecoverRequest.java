/*
 * Encodes and decodes a packet with the same layout as the acknowledge request: a 4-byte
 * destination ID, a length-prefixed array of 64-bit consumer IDs, then a length-prefixed array of
 * 32-bit message counts. The constructors size the body up front and write the arrays
 * sequentially. The buffer constructor wraps received bytes. Each getter seeks to its own start,
 * so calls can come in any order. The message-count reader locates its array by skipping the
 * consumer IDs by their stored length.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConsumerIDsAndMessageCounts;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.util.PrintfWriter;

import javax.jms.JMSException;

import java.util.Arrays;

public class AgentRecoverRequest extends PacketImpl
  implements PacketTypes, PacketWithDestinationID, PacketWithConsumerIDsAndMessageCounts
{
  public static final byte TYPE_ID = AGENT_RECOVER_REQUEST;

  private static final int POS_DESTINATION_ID   = 0;
  /**
   * Consumer array begins after the 4-byte destination ID; the message-count array follows it at a
   * data-dependent offset.
   */
  private static final int POS_CONSUMER_IDS     = 4; // array

  /**
   * Only the fixed destination-ID bytes; array sizes are added in the constructor.
   */
  static final int SIZE = 4;

  static
  {
      PacketTypesImpl.PACKET_NAMES.put(
        TYPE_ID,
        "AgentRecoverRequest"
      );
  }

  public AgentRecoverRequest()
  {
    super();
  }

  public AgentRecoverRequest(
    int   destination_id,
    long[] consumer_ids,
    int[] message_counts
  ) throws JMSException
  {
    // Example: 3 consumer IDs and 3 counts need 4 + 24 + 4 + 16 = 48 bytes; a null array throws on
    // .length before any write.
    super(
      TYPE_ID,
      SIZE                           + // sizeof(destination_id)
      (consumer_ids.length * 8) + 4 + // consumerIDs[] + length
      (message_counts.length + 1 ) * 4   // messageCount + length
    );

    setInt(POS_DESTINATION_ID, destination_id);

    // Writes after this advance the position, so the count array is placed immediately after the
    // consumer IDs.
    setPosition(POS_CONSUMER_IDS);

    writeInt(consumer_ids.length);
    for(int i = 0;i < consumer_ids.length;i++)
    {
      writeLong(consumer_ids[i]);
    }

    writeInt(message_counts.length);
    for(int i = 0;i < message_counts.length;i++)
    {
      writeInt(message_counts[i]);
    }
  }

  public AgentRecoverRequest(
    int   destination_id,
    long  consumer_id,
    int   message_count
  ) throws JMSException
  {
    // Single consumer and count are wrapped as one-element arrays, a 24-byte body.
    this(
      destination_id,
      new long[]{consumer_id},
      new int[]{message_count}
    );
  }

  public AgentRecoverRequest(
    byte[] buffer,
    int    offset,
    int    size
  ) throws JMSException
  {
    super(buffer, offset, size);
  }

 
  public int getDestinationID()
    throws BufferUnderflowException
  {
    return getInt(POS_DESTINATION_ID);
  }


  public long[] getConsumerIDs() throws JMSException
  {
    // Repositioning first keeps the parse correct regardless of earlier reads.
    setPosition(POS_CONSUMER_IDS);
    int count = readCount();
    // Starts at no more than 16 slots and doubles while more than half remains, finishing at
    // exactly count; for count 20: 16, then 20.
    long[] consumer_ids = new long[Math.min(count, 16)];
    for(int i = 0;i < count;i++)
    {
      if (i == consumer_ids.length)
      {
        consumer_ids = Arrays.copyOf(consumer_ids, count - i > i ? i * 2 : count);
      }
      consumer_ids[i] = readLong();
    }

    return consumer_ids;
  }

  /**
   * Reads a 4-byte array length and throws JMSException for negative values.
   */
  private int readCount() throws JMSException
  {
    int count = readInt();
    if (count < 0)
    {
      throw new JMSException("Invalid array length: " + count);
    }
    return count;
  }

  
  public int[] getMessageCounts() throws JMSException
  {
    setPosition(POS_CONSUMER_IDS);
    // to skip consumer_ids
    int consumer_count = readCount();
    // Largest count whose offset 4 + count*8 + 4 still fits in an int; larger values would wrap
    // and seek to a wrong position.
    if (consumer_count > (Integer.MAX_VALUE - POS_CONSUMER_IDS - 4) / 8)
    {
      throw new JMSException("Invalid array length: " + consumer_count);
    }
    // Two consumers put the message-count length at 4 + 16 + 4 = 24.
    setPosition(POS_CONSUMER_IDS + (consumer_count * 8) +  4);

    int count = readCount();
    int[] message_counts = new int[Math.min(count, 16)];
    for(int i = 0;i < count;i++)
    {
      if (i == message_counts.length)
      {
        message_counts = Arrays.copyOf(message_counts, count - i > i ? i * 2 : count);
      }
      message_counts[i] = readInt();
    }

    return message_counts;
  }

  /**
   * Appends the destination ID, the numbered message counts and the numbered consumer IDs in hex
   * after the superclass output, re-reading both arrays from the buffer.
   */
  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    args.add("DestinationID:"); args.add(getDestinationID());
    out.printf("%-30s %-d\n", args);

    long[] consumer_ids = getConsumerIDs();
    int [] message_counts = getMessageCounts();

    for(int i = 0;i < message_counts.length;i++)
    {
      args.add("MessageCounts("); args.add(i + 1); args.add("):"); args.add(message_counts[i]);
      out.printf("%-14s %-d %-13s %-5d\n", args);
    }

    for(int i = 0;i < consumer_ids.length;i++)
    {
      args.add("ConsumerID("); args.add(i + 1); args.add("):"); args.add(consumer_ids[i]);
      out.printf("%-7s %-d  %-15s %-5x\n", args);
    }
  }
}
