package com.sap.jms.util;

/**
 * An element of the FixedPriorityQueue and FixedPriorityDoublyLinkedQueue. The queues link their
 * elements through these pointers.
 */
public interface PriorityQueueItem {

  /**
   * @return the priority of the item, from 0 to the number of priority levels of the queue - 1.
   */
  public int getPriority();

  public PriorityQueueItem getNextPriorityQueueItem();

  public void setNextPriorityQueueItem(PriorityQueueItem item);

  public PriorityQueueItem getPreviousPriorityQueueItem();

  public void setPreviousPriorityQueueItem(PriorityQueueItem item);

  /**
   * Sets the next and previous pointers to null.
   */
  public void clearPriorityQueueItemPointers();
}
