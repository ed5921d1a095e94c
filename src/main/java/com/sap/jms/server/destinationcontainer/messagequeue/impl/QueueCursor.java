package com.sap.jms.server.destinationcontainer.messagequeue.impl;

/**
 * Stores information about processed messages in a queue.
 */
public interface QueueCursor {
  /**
   * Keeps both minimum and maximum numbers and priorities, whereas ForwardQueueCursor keeps only
   * maximum counters and minimum priority.
   */
  public long[] getMaxRetrievedMsgNumbers();
  
  public long[] getMinRetrievedMsgNumbers();
  
  public int getMaxRetrievedPriority();
  
  public int getMinRetrievedPriority();
}
