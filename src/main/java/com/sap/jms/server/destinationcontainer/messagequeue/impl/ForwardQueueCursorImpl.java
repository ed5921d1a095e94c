/*
 * Tracks a read position in a priority queue as one counter per priority, the last one retrieved
 * for that slot, plus the lowest priority updated so far. Updates overwrite a slot and may lower
 * that minimum. Comparisons either look at the minimum priority first and then the slot counter,
 * or compare whole arrays from priority 9 down.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

public class ForwardQueueCursorImpl implements ForwardQueueCursor {

  private long[] maxRetrivedPCounters = null; 
  private int minRetrivedPriority = INITIAL_PRIORITY;
  
  /**
   * Used on creation of the cursor only. Do not use in copy CTOR.
   */
  public ForwardQueueCursorImpl() {
    maxRetrivedPCounters = new long[QueuingEngine.PRIORITIES_COUNT];
  }
  
  /**
   * Keeps the given array itself, not a copy, so the caller and this cursor share it.
   */
  public ForwardQueueCursorImpl(long[] maxRetrivedPCounters) {

    this.maxRetrivedPCounters = maxRetrivedPCounters;
    // Scanning down from priority 9, the last slot that differs from its initial pCounter wins: if
    // slots 3 and 7 changed the result is 3, and if none changed it stays 99.
    for (int i = maxRetrivedPCounters.length - 1; i >= 0; i--) {
      if (maxRetrivedPCounters[i] != QueuingEngineCommonImpl.INITIAL_PCOUNTERS[i]) {
        this.minRetrivedPriority = i;  
      }
    }
  }

  public long[] getMaxRetrievedPriorityCounters() {
    return maxRetrivedPCounters;
  }
  
  public int getMinRetrievedPriority() {
    return minRetrivedPriority;
  }
   
  public MessageItem[] getMaxRetrievedMsgItems() {
    throw new UnsupportedOperationException();
  }
    
  public void updateCursor(MessageItem messageItem) {
    int messagePriority = messageItem.getPriority();
    
    maxRetrivedPCounters[messagePriority] = messageItem.getPCounter();
    
    if(messagePriority < minRetrivedPriority){
      minRetrivedPriority = messagePriority;          
    }
  }
  
  public void updateCursor(int priority, long priorityCounter) {
    
    maxRetrivedPCounters[priority] = priorityCounter;
    if(priority < minRetrivedPriority){
      minRetrivedPriority = priority;
    }
  }
  
  public int compareTo(int priority, long priorityCounter) {
    // A minimum of 3 against priority 5 returns 1, and against priority 1 returns -1; only at
    // equal priority do the counters decide.
    if (minRetrivedPriority < priority) {
      return 1;
    } else if (minRetrivedPriority > priority) {
      return -1;
    }
    
    if (maxRetrivedPCounters[priority] < priorityCounter) {
      return -1;
    } else if (maxRetrivedPCounters[priority] > priorityCounter) {
      return 1;
    }
    
    return 0;
  }
  
  public boolean isUpdatedWithMessageAfter(int priority, long priorityCounter) {
    
    // Priority 5 with a minimum of 2 checks slots 5 down to 2. A priority below the minimum, such
    // as any priority while the minimum is still 99, checks nothing and returns false.
    for (int i = priority; i >= minRetrivedPriority; i--) {
      if (maxRetrivedPCounters[i] > priorityCounter) {
        return true;
      }
    }
    
    return false;
  }
  
  public int compareTo(ForwardQueueCursor cursor) {
    if (cursor == null) {
      return 1;
    } 
    
    // The other array must be at least as long as this one. Slot 9 is compared first, so higher
    // priorities decide before lower ones.
    long[] pCounters = cursor.getMaxRetrievedPriorityCounters();
    for (int i = maxRetrivedPCounters.length - 1; i >= 0 ; i--) {
      if (maxRetrivedPCounters[i] < pCounters[i]) {
        return -1;
      } else if (maxRetrivedPCounters[i] > pCounters[i]) {
        return 1;
      }
    }
    return 0;
  }
  
  public String toString() {
    
    final String sep = ";";
    StringBuffer sb = new StringBuffer();
    
    sb.append('{');
    
    sb.append("maxPC");
    sb.append('=');
    sb.append('[');
    for (int i = 0; i < maxRetrivedPCounters.length; i++) {
      if (i > 0) {
        sb.append('|');
      }
      sb.append(maxRetrivedPCounters[i]);
    }
    sb.append(']');
    sb.append(sep);
    
    sb.append("minPrio");
    sb.append('=');
    sb.append(minRetrivedPriority);
    
    sb.append('}');
    
    return sb.toString();
  }
}
