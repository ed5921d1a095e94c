/*
 * Contract for a marker of how far a reader has got in a queue. The marker is kept as the highest
 * retrieved counter for each priority plus the lowest priority seen.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

public interface ForwardQueueCursor {
      
  /**
   * Sentinel above every real priority 0 to 9, meaning nothing has been retrieved yet.
   */
  int INITIAL_PRIORITY = 99;
  
  long[] getMaxRetrievedPriorityCounters();
  
  int getMinRetrievedPriority();
  
  MessageItem[] getMaxRetrievedMsgItems();
  
  void updateCursor(int priority, long priorityCounter);
  
  void updateCursor(MessageItem messageItem);
  
  int compareTo(int priority, long priorityCounter);
  
  boolean isUpdatedWithMessageAfter(int priority, long priorityCounter);
  
  int compareTo(ForwardQueueCursor cursor);
}
