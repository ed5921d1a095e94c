package com.sap.jms.protocol;

/**
 * A packet concerning one destination.
 */
public interface PacketWithDestinationID {

  public int getDestinationID() throws BufferUnderflowException;
}
