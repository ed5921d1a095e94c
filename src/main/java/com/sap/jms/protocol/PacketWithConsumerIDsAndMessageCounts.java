package com.sap.jms.protocol;

import javax.jms.JMSException;

/**
 * A packet carrying, per consumer, the number of messages it concerns; both arrays have the same
 * order.
 */
public interface PacketWithConsumerIDsAndMessageCounts {

  public long[] getConsumerIDs() throws JMSException;

  public int[] getMessageCounts() throws JMSException;
}
