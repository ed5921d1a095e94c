package com.sap.jms.server.destinationcontainer.messagequeue;

import javax.jms.JMSException;

/**
 * The message queue of a destination, holding its messages and providing
 * consumer, browser and durable subscriber views on them.
 *
 */
public interface MessageQueue {

  /**
   * Enqueues the given message.
   *
   * @param message the message to enqueue.
   */
  public void enqueue(MessageItem message) throws JMSException;

  /**
   * The shorter form carries no noLocal flag or connection id, which are needed to skip messages
   * sent by the consumer's own connection.
   */
  public ConsumerView createConsumerView(String messageSelector, long consumerId) throws JMSException;

  public ConsumerView createConsumerView(String messageSelector, boolean noLocal, long connectionId, long consumerId)
      throws JMSException;

  public BrowserView createBrowserView(String messageSelector, long consumerId) throws JMSException;

  /**
   * Durable views are keyed by the int subscriber id kept in the subscription configuration, in
   * addition to the long consumer id.
   */
  public ConsumerView createDurableSubscriberView(int subscriberId, String messageSelector, boolean noLocal,
      long consumerId) throws JMSException;

  public ConsumerView createDurableSubscriberView(int subscriberId, String messageSelector, boolean noLocal,
      long consumerId, ConsumerView predecessorView) throws JMSException;

  /**
   * Takes the same int subscriber id used when the durable view was created.
   */
  public void unregisterDurableSubscriber(int subscriberId) throws JMSException;

  // -----------------------------------------------------------------------------------
  // Factory support
  // -----------------------------------------------------------------------------------
  /**
   * Returns the ID of the corresponding destination.
   *
   * @return the destination id.
   */
  public int getDestinationID();

  /**
   * Closes the message queue.
   *
   */
  public void close() throws JMSException;

  /**
   * Removes all loaded messages from memory.
   */
  public void unload() throws JMSException;
}
