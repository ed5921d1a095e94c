package com.sap.jms.client.connection;

import com.sap.jms.protocol.Packet;

import javax.jms.JMSException;

/**
 * The client side of a connection, as its NetworkAdapter sees it.
 */
public interface Connection {

  /**
   * Called with each packet that is no answer to a request of the connection.
   */
  public void onPacketReceived(Packet packet);

  public void onException(JMSException exception);

  public boolean isClosed();

  /**
   * Tells the connection that its adapter has been closed.
   */
  public void setAdapterClosed();
}
