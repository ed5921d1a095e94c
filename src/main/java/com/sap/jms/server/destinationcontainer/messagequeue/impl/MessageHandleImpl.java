/*
 * Reusable handle that points at a queued message and caches its priority and pCounter. It carries
 * links both for a doubly linked priority queue and for a singly linked pool chain. Ordering puts
 * higher priority first and, within one priority, the smaller pCounter first.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.base.NextItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.util.PriorityQueueItem;

public class MessageHandleImpl implements MessageHandle {
  
  private PriorityQueueItem nextItem = null; 
  
  private PriorityQueueItem prevItem = null; 
  
  private NextItem next = null;

  private long pCounter = 0L;
  
  private int priority = 0;
  
  private MessageItem messageItem = null;
  
  /**
   * Caches pCounter and priority so they stay readable after removeMessageItem drops the item.
   */
  public void setMessageItem(MessageItem messageItem) {
    this.messageItem = messageItem;
    
    pCounter = messageItem.getPCounter();
    priority = messageItem.getPriority();
  }
  
  /**
   * Clears the priority queue links but keeps the pool link next and the cached counters.
   */
  public void removeMessageItem() {
    this.messageItem = null;
    
    clearPriorityQueueItemPointers();
  }
  
  public MessageItem getMessage() {
    return messageItem;
  }
  
  public PriorityQueueItem getNextPriorityQueueItem() {
    return nextItem;
  }
  
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Wraps a CloneNotSupportedException as an unchecked exception carrying its message.
      throw new RuntimeException(e.toString());
    }
  }

  public NextItem getNext() {
    return next;
  }
  
  public void setNext(NextItem val) {
    next = val;
  }

  public long getPCounter() {
    return pCounter;
  }

  public void setNextPriorityQueueItem(PriorityQueueItem item) {
    nextItem = item;
  }
  
  public void clearItem() {
  }

  public int getPriority() {
    return priority;
  }

  public PriorityQueueItem getPreviousPriorityQueueItem() {
    return prevItem;
  }
  
  public void setPreviousPriorityQueueItem(PriorityQueueItem item) {
    prevItem = item;
  }

  /**
   * Changes only the priority; the cached pCounter keeps its old value.
   */
  public void setPriority(int priority) {
    this.priority = priority; 
  }

  public void clearPriorityQueueItemPointers() {
    nextItem = prevItem = null;
  }

  public int compareTo(Object o) {
    if (o == null) {
      return 1;
    }
    
    // Throws ClassCastException for objects that are not MessageHandle. For example, priority 7
    // against 4 gives -1, and equal priority with pCounters 10 and 12 gives -1.
    MessageHandle t = (MessageHandle)o;
    
    if (priority < t.getPriority()) {
      return 1;
    } else if (priority > t.getPriority()) {
      return -1;
    }
    
    if (pCounter < t.getPCounter()) {
      return -1;
    } else if (pCounter > t.getPCounter()) {
      return 1;
    }
    
    return 0;
  }

}
