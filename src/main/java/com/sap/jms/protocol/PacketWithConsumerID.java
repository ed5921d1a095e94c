package com.sap.jms.protocol;

/**
 * A packet addressed to one consumer; it is routed to the agent of the consumer's destination.
 */
public interface PacketWithConsumerID {

  public long getConsumerID() throws BufferUnderflowException;
}
