package com.sap.jms.server.destinationcontainer.messagequeue;

import com.sap.engine.lib.util.base.LinearItem;
import com.sap.jms.server.protocol.message.MessageRequest;

import javax.jms.JMSException;

/**
 * This is the generic appearance a client has on a message queue.
 *
 */

public interface ClientView extends LinearItem { 
  /**
   * Type codes reported by getType: one each for queue consumers, browsers, topic subscribers and
   * durable subscribers. A browser view never takes messages, so callers may need the type to tell
   * whether acknowledge or recover apply. Code comparing types should use these constants rather
   * than the literal values.
   */
  public static final int   VIEW_TYPE_QUEUE = 0x01;
  public static final int   VIEW_TYPE_BROWSER = 0x02;
  public static final int   VIEW_TYPE_TOPIC = 0x03;
  public static final int   VIEW_TYPE_DURABLE = 0x04;
 
  /**
   * Returns the current message available to this view.
   *
   * <b>Important:</b> Once the message has been obtained, it has to be
   * given back via <code>release</code>.
   *
   * @return the message request which can be delivered to the client.
   *
   * @see com.sap.jms.server.destinationcontainer.messagequeue.MessageItem
   * @see com.sap.jms.server.protocol.message.MessageRequest
   */
  public MessageRequest peek() throws JMSException;
    
  /**
   * Returns the currently loaded message back to the queue. 
   */
  public void release();
  
  /**
   * Moves the view to the next message available for the consumer.
   *
   * @throws JMSException
   *           if the move fails.
   */
  public void moveForward() throws JMSException;

  /**
   * Closes the view.
   *
   * @throws JMSException
   *           if the closure fails.
   */
  public void closeView() throws JMSException;

  /**
   * Closes the view with a particular reason.
   *
   * @throws JMSException
   *           if the closure fails.
   */
  public void closeView(int reason) throws JMSException;

  /**
   * Indicates whether the view is closed or not.
   *
   */
  public boolean isClosed();
  
  /**
   * Delays the closing of the view.
   *
   */  
  public void delayClose(int clients) throws JMSException;

  /**
   * Indicates whether the view is delayed or not.
   *
   */
  public boolean isDelayed();

  /**
   * Returns the type of view this ClientView is: VIEW_TYPE_QUEUE or VIEW_TYPE_BROWSER or 
   * VIEW_TYPE_TOPIC or VIEW_TYPE_DURABLE.
   *
   */
  public int getType();

  /**
   * Returns the consumerId.
   */
  public long getConsumerId();
  
  /**
   * Returns the predecessorConsumerId.
   */
  public long getPredecessorConsumerId();
  
}
