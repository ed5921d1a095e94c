package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.base.NextItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.util.PriorityQueueItem;

/**
 * A handle links into a priority queue and into a NextItem list at once. Both sets of links live
 * on the handle.
 */
public interface MessageHandle extends PriorityQueueItem, NextItem
{
  
  /**
   * Returns the underlying queue message.
   * @return the message
   */
  MessageItem getMessage();
  
  /**
   * @return the PCounter of the message
   */ 
  long getPCounter();
  
  /**
   * @return the priority of the messages
   */ 
  public int getPriority();

}
