/*
 * Base for a consumer's view onto a queue. It holds the queuing engine, the work list it consumes
 * from, a single not-empty listener, and closed and delayed flags. Peeking, acknowledging,
 * recovering and closing are left to subclasses. Advancing removes the head of the work list
 * passed to the constructor. The JMSX delivery count setting is read from the engine once, at
 * construction.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.base.LinearItemAdapter;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.QueueNotEmptyStateListener;
import com.sap.jms.server.protocol.message.MessageRequest;

import javax.jms.JMSException;

public abstract class ConsumerViewImpl extends LinearItemAdapter implements ConsumerView
{
  /*
   * Internal representation of the iterator state. 
   */
  protected static final int ITERATOR_BEFORE_LIST = 0;
  protected static final int ITERATOR_IN_LIST     = 1;
  protected static final int ITERATOR_AFTER_LIST  = 2;

  /**
   * Starts false, but the constructor sets it to true; while it is true, moveForward removes the
   * work list's head.
   */
  protected boolean hasToAdvance = false;
  protected int lastMessagePriority = 0;

  protected QueuingEngine queueEngine = null;
  protected WorkList workList = null;

  protected QueueNotEmptyStateListener stateListener = null;

  /* consumer ID */
  protected long consumerId            = 0;

  protected boolean isClosed           = false;
  protected boolean delayed            = false;

  /**
   * Copied from the engine at construction, so later changes to the engine's setting are not seen
   * here.
   */
  protected boolean jmsxDeliveryCountEnabled; 
  
  /**
   * Fails with JMSException if the engine cannot report its delivery count setting.
   */
  public ConsumerViewImpl(QueuingEngine messageQueue, WorkList workList) throws JMSException
  {
    super();
    
    this.hasToAdvance = true;
    this.queueEngine = messageQueue;
    this.workList = workList;

    this.jmsxDeliveryCountEnabled = messageQueue.isJMSXDeliveryCountEnabled();
  }
  
  public abstract MessageRequest peek() throws JMSException;
  
  public void release()
  {
    if(hasToAdvance)
      // to be implemented for active cursor
      ;
  }
  
  public void moveForward() throws JMSException
  {
    if(hasToAdvance)
      workList.removeFirstItem();
  }
  
  public abstract void acknowledge(int numberOfMessages) throws JMSException;

  public abstract void recover(int numberOfMessages) throws JMSException;

  /**
   * Holds only one listener, so registering another replaces the previous one.
   */
  public void registerStateListener(QueueNotEmptyStateListener listener)
  {
    this.stateListener = listener;
  }

  public void unregisterStateListener()
  {
    this.stateListener = null;
  }

  /**
   * Does nothing when no listener is registered.
   */
  public void notifyStateListener()
  {
    if(stateListener != null)
      stateListener.stateChangedToNotEmpty();
  }

  public abstract void closeView() throws JMSException;
  
  public boolean isClosed()
  {
    return isClosed;
  }

  public abstract void delayClose(int numConsumedMessages) throws JMSException;
  
  public boolean isDelayed()
  {
    return delayed;
  }
  
  public long getConsumerId()
  {
    return consumerId;
  }

  public abstract long getPredecessorConsumerId();

  public abstract int getType();
  
  public abstract void closeView(int numConsumedMessages) throws JMSException;

}
