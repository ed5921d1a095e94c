package com.sap.jms.client.connection;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.jms.protocol.Packet;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * The transport of a client connection. Its run method is the worker that delivers the queued
 * packets.
 */
public interface NetworkAdapter extends Runnable {

  /**
   * Sends a request and waits for the packet that answers it.
   */
  public Packet sendAndWait(Packet packet) throws IOException, JMSException;

  public void send(Packet packet) throws JMSException;

  /**
   * Takes a packet that comes for the connection.
   */
  public void receive(Packet packet) throws JMSException;

  public void setConnection(Connection connection);

  public void close() throws IOException;

  /**
   * Closes the adapter because of the exception and passes it to the connection.
   */
  public void exit(JMSException exception);

  public void setThreadSystem(ThreadSystem threadSystem);
}
