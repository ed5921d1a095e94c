package com.sap.jms.protocol;

/**
 * A packet addressed to one session of its connection.
 */
public interface PacketWithSessionID {

  public int getSessionID();
}
