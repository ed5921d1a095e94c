package com.sap.jms.server.destinationcontainer.messagequeue;

import javax.jms.JMSException;

/**
 * This is a specific appearance for Consumers to a JMS message queue.
 * 
 * Through a Consumer View, a Consumer is able to acknowledge the messages it
 * has been delivered, or recover them for redelivery via <code>recover()</code>.
 *
 */

public interface ConsumerView extends ClientView {

  /**
   * Acknowledges messages received from clients.
   *
   * @param ack_count
   *      is the number of messages acknowledged.
   */
 
  public void acknowledge(int ack_count) throws JMSException;

  /**
   * Recovers for further delivery a determined number
   * of visited though unacknowledged messages.
   *
   * @param recover_count
   *             is an int storing the number of delivered
   *             messages to mark for re-delivery.
   */
  public void recover(int recover_count) throws JMSException;
  
  /**
   * Registers a queue state listener.
   *
   * @param stateListener
   *      is a QueueNotEmptyStateListener (interface) to notify when a
   *      <i>queue-not-empty</i> state is detected.
   */
  public void registerStateListener(QueueNotEmptyStateListener stateListener);
  
  /**
   * Unregister queue state listener.
   */
  public void unregisterStateListener();

}
