package com.sap.jms.protocol;

/**
 * A packet carrying, per consumer, the number of messages it concerns; both arrays have the same
 * order.
 */
public interface PacketWithConsumerIDsAndMessageCounts {
}
