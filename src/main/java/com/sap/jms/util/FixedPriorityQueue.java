package com.sap.jms.util;

import com.sap.engine.lib.util.base.Item;

/**
 * This class represents a flexible first-in-first-out (FIFO) queue with fixed
 * priority levels.
 * Items from the this queue are getting dequeueing for processing messages with priorities.
 * The enqueueing of the items is at the end according to priority.
 */
public class FixedPriorityQueue implements Cloneable {
  /**
   * Default amount of possible priority levels. Their values are: 0, 1, 2, 3, ....
   * These values are used to distinguish priorities of enqueued items.
   */
  public final int PRIORITY_LEVELS = 10;
  
  /**
   * Lowest priority level for an item.
   */
  public static final int LOWEST_PRIORITY = 0;
  /**
   * The highest priority level for an item. The <code>FixedPriorityQueue</code> can
   * use one of the priorities from <code>0</code> to <code>HIGHEST_PRIOTITY_LEVEL</code>
   * inclusively.
   */
  public final int HIGHEST_PRIORITY; 
  
  
  /**
   * Field initializers run before constructor bodies, so this default is in place before either
   * constructor overwrites it.
   */
  protected int priorityLevels = PRIORITY_LEVELS; //The number of priority levels.
  
  /**
   * Items keep only next links here. The layout is the same as in the doubly linked queue: highest
   * priority at first, each priority one contiguous FIFO run, and lastPointers[p] the tail of run
   * p or null.
   */
  protected PriorityQueueItem first = null; //The first element of the queue.
  protected PriorityQueueItem last = null; //The last element of the queue.
  protected PriorityQueueItem[] lastPointers = null;
  protected int count;
  /**
   * Always positive after construction, because setLimit maps 0 and negatives to
   * Integer.MAX_VALUE.
   */
  protected int limit;
  
  
  /**
   * Default constructor of the fixed priority queue.
   */
  public FixedPriorityQueue() {
    // HIGHEST_PRIORITY is a blank final, so each constructor must assign it exactly once.
    this.priorityLevels = PRIORITY_LEVELS;
    this.HIGHEST_PRIORITY = priorityLevels - 1;
    
    setLimit(0);
    lastPointers = new PriorityQueueItem[this.priorityLevels];
  }

  
  /**
   * Constructor of the fixed priority queue with different number of priority levels. The 
   * <code>HIGHEST_PRIORITY</code> variable is initialized.
   * @param priorityLevels the number of possible priority levels. From <code>0</code> to <code>priorityLevels - 1</code> inclusive.
   */
  public FixedPriorityQueue(int priorityLevels) {
    // A limit of 0 means no limit; see setLimit.
    this(0, priorityLevels);
  }
  

  /**
   * Constructor of the fixed priority queue with different number of priority levels. The 
   * <code>HIGHEST_PRIORITY</code> variable is initialized.
   * @param limit the limit of the queue; a non-positive value means no limit.
   * @param priorityLevels the number of possible priority levels. From <code>0</code> to <code>priorityLevels - 1</code> inclusive.
   */
  public FixedPriorityQueue(int limit, int priorityLevels) {
    this.priorityLevels = priorityLevels;
    this.HIGHEST_PRIORITY = priorityLevels - 1;
    
    setLimit(limit);
    lastPointers = new PriorityQueueItem[this.priorityLevels];
  }
  

  /**
   * Enqueues the specified element based on the objects "priority"
   * parameter.
   * @param item priority queue element to be queued
   */
  public synchronized void enqueueWithPriority(PriorityQueueItem item) {
    // The priority comes from the item itself and must be in 0..priorityLevels-1, or
    // ArrayIndexOutOfBoundsException is thrown. The limit is not checked here, so callers consult
    // isFull first.
    int priority = item.getPriority();
    PriorityQueueItem priorityLastItem = lastPointers[priority];

    if(priorityLastItem == null) { //If there is not message with this priority
      PriorityQueueItem higherPriorityLastItem = null;
      
      // Example with 10 levels and runs at 8 and 2: an item of priority 5 finds lastPointers[8]
      // and goes right after it, ahead of the run of 2.
      for(int i = priority + 1; i < priorityLevels; i++) {
        higherPriorityLastItem = lastPointers[i];
        if(higherPriorityLastItem != null) {
          break;
        }
      }
      
      if(higherPriorityLastItem != null) {
        PriorityQueueItem lowerPriorityFirstItem = higherPriorityLastItem.getNextPriorityQueueItem();
        
        // Without previous links, only the higher run's tail needs relinking.
        if(lowerPriorityFirstItem != null) {
          item.setNextPriorityQueueItem(lowerPriorityFirstItem);
        }
        else {
          item.setNextPriorityQueueItem(null);
          last = item;
        }
        
        higherPriorityLastItem.setNextPriorityQueueItem(item);
      }
      else { //No item has a higher priority, so the item goes to the head of the queue
        item.setNextPriorityQueueItem(this.first);
        if(this.first == null) {
          this.last = item;
        }
        this.first = item;
      }
    }
    else { //If the list with the same priority is not empty.
      PriorityQueueItem next = priorityLastItem.getNextPriorityQueueItem();
      priorityLastItem.setNextPriorityQueueItem(item);
      // A null successor means the run for priority ended the list.
      if(next == null) {
        last = item;
      }
      item.setNextPriorityQueueItem(next);
    }

    lastPointers[priority] = item;
    count++;
  }


  /**
   * Looks for the last item of the lowest priority present, which is the tail of the queue.
   * @return the last item of the queue or <code>null</code> if the queue is empty
   */
  protected PriorityQueueItem getLast() {
    // Scanning upward from 0 finds the lowest priority present, whose run tail is the list tail.
    // Example: runs at 7 and 3 give lastPointers[3].
    for(int i = 0 ; i < priorityLevels ; i++) {
      PriorityQueueItem lastItem = lastPointers[i];
      if(lastItem != null) {
        return lastItem;
      }
    }

    return null;
  }


  /**
   * Gets first element from the priority queue.
   * @return the succeeding queue element
   */
  public synchronized PriorityQueueItem dequeue() {
    // Only this method and enqueueWithPriority hold the monitor. The other methods touch the same
    // fields without it, so callers that mix them across threads must synchronize on the queue.
    if (count == 0) {
      return null;
    }

    int priority = first.getPriority();

    if (lastPointers[priority] == first) { //If lastPointers refers the first item
      //this is first and last item with its priority
      //At this moment in the queue all elements with this priority will be removed.
      lastPointers[priority] = null; 
    }

    PriorityQueueItem temp = this.first;

    // The next link is read before clearItem runs on the removed item; with a single item it is
    // null, which empties first.
    this.first = this.first.getNextPriorityQueueItem();

    --count;
    if (count == 0) {
      this.last = null;
    }

    ((Item)temp).clearItem();

    return temp;
  }
  

  /**
   * Clears the queue.
   */
  public void clear() {
    this.first = null;
    this.last = null;
    this.count = 0;

    for(int i = priorityLevels - 1; i >= 0; i--) {
      lastPointers[i] = null;
    }
  }
  

  /**
   * Creates a complete copy of the current object.
   * @return a clone of this priority queue which has different list of pointers
   * to the items in the clone so changes in this object does not influence in the clone.
   * This object contains a copy of the queue items.
   */
  public Object clone() {return clone_();}
  

  /**
   * Creates a complete copy of the current object.
   * @return A clone of this priority queue which has different list of pointers
   * to the items in the clone so changes in this object does not influence in the clone.
   * This object contains a copy of the queue items.
   */
  private Object clone_() {
    FixedPriorityQueue result = null;
    
    try {
      result = (FixedPriorityQueue) super.clone();
    } 
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }

    if (count == 0) {
      result.lastPointers = new PriorityQueueItem[this.priorityLevels];
      return result;
    }
    
    PriorityQueueItem temp = this.first;
    PriorityQueueItem newFirst = (PriorityQueueItem)((Item)this.first).clone();
    PriorityQueueItem newItem = newFirst;
    PriorityQueueItem[] newPriorityPointers = new PriorityQueueItem[this.priorityLevels];
    this.setNewPriorityMark(temp, newPriorityPointers, newFirst);
    
    for (int i = 1; i < count; ++i) {
      temp = temp.getNextPriorityQueueItem();
      
      PriorityQueueItem tempCloning = (PriorityQueueItem) ((Item) temp).clone(); //Clones the next item.
      setNewPriorityMark(temp, newPriorityPointers, tempCloning);
      newItem.setNextPriorityQueueItem(tempCloning);
      newItem = tempCloning;
    }

    newItem.setNextPriorityQueueItem(null);
    result.first = newFirst;
    result.last = newItem;
    result.lastPointers = newPriorityPointers;
    
    return result;
  }
  
  
  /**
   * Points the new priority pointers at the clone of an item for every priority level
   * whose last item is the original item.
   * @param item the original item
   * @param newPriorityPointers the priority pointers of the clone
   * @param tempCloning the clone of the item
   */
  private void setNewPriorityMark(PriorityQueueItem item,
      PriorityQueueItem[] newPriorityPointers, PriorityQueueItem tempCloning) {
    for(int i = 0; i < priorityLevels; i++) {
      if(item == lastPointers[i]) {
        newPriorityPointers[i] = tempCloning;
      }
    }
  }


  /**
   * Compares this queue with another one.
   * @return <tt>true</tt> if this and the specified queue are equal, false if 
   *         the specified object is not types of FixedPriorityQueue
   */
  public boolean equals(Object obj) {
    if(!(obj instanceof FixedPriorityQueue)) { //If this is not type of the FixedPriorityQueue
      return false;
    }
    else {
      // Queues are equal when they hold equal items in the same order. Neither limit nor level
      // count is compared.
      if(count != ((FixedPriorityQueue)obj).count) { //If the queues have different size of elements
        return false;
      }
      else if (count == 0) { //If the queues remains empty
        return true;
      }
      
      PriorityQueueItem currentTemp = this.first;
      PriorityQueueItem checkedTemp = ((FixedPriorityQueue)obj).first;
      
      for (int i = 0; i < count; i++) {
        if(!(currentTemp.equals(checkedTemp))) {
          return false;
        }
        
        currentTemp = currentTemp.getNextPriorityQueueItem();
        checkedTemp = checkedTemp.getNextPriorityQueueItem();
      }

      return true;
    }
  }
  
  
  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // A constant hash stays consistent with equals, which depends on mutable contents.
    return 1;
  }


  /**
   * Checks if the <code>FixedPriorityQueue</code> contains some item.
   * @param item item to be looked for
   * @return true, if element is found; false otherwise
   */
  public boolean containsItem(PriorityQueueItem item) {
    PriorityQueueItem temp = first;

    for(int i = 0; i < count; i++ ) {
      // Matching uses equals, not identity.
      if(temp.equals(item)) {
        return true;
      }
      
      temp = temp.getNextPriorityQueueItem();
    }

    return false;
  }


  /**
   * Returns this item if the FixedPriorityQueue contains the same item.
   * @param item element to be looked for
   * @return null, if this element not found; otherwise - the giver element if this is found
   */
  public PriorityQueueItem getItem(PriorityQueueItem item) {
    PriorityQueueItem temp = first;
    
    for (int i = 0; i < count; ++i) {
      if (temp.equals(item)) {
        return temp;
      }

      temp = temp.getNextPriorityQueueItem();
    }

    return null;
  }


  /**
   * Returns the specified element from the queue.
   * @param index the index of the needed element
   * @return the item if this element is found; otherwise - null
   */
  public PriorityQueueItem getItem(int index) {
    if (index >= count || index < 0) {
      return null;
    } 
    else {
      PriorityQueueItem temp = first;

      // Costs index steps from the head.
      for (int i = 0; i < index; ++i) {
        temp = temp.getNextPriorityQueueItem();
      }

      return temp;
    }
  }


  /**
   * Returns the first element from the queue.
   * @return the first item in the queue
   */
  public PriorityQueueItem getFirstItem() {
    return first;
  }
  
  
  /**
   * Returns the last element of the queue.
   * @return a reference to the last element from the queue.
   */
  public PriorityQueueItem getLastItem() {
    return this.last;
  }
  
  
  /**
   * Returns the index in the queue of a specified element. 
   * @param item the item which is searched.
   * @return the index of the element in the queue.
   */
  public int indexOfItem(PriorityQueueItem item) {
    PriorityQueueItem temp = this.first;
    
    for (int i = 0; i < this.count; ++i) {
      if (temp.equals(item)) {
        return i;
      }

      temp = temp.getNextPriorityQueueItem();
    }

    return -1;
  }
  

  /**
   * Returns the last index in the queue of a specified element. 
   * @param item the item which is searched.
   * @return the last index of the element in the queue.
   */
  public int lastIndexOfItem(PriorityQueueItem item) {
    int lastIndex = -1;
    PriorityQueueItem temp = this.first;
    
    for (int i = 0; i < this.count; ++i) {
      if (temp.equals(item)) {
        lastIndex = i;
      }

      temp = temp.getNextPriorityQueueItem();
    }

    return lastIndex;
  }
  

  /**
   * Checks if this queue is full and a new message cannot be added to it
   * until some queue elements are processed.
   * @return true if queue is full
   */
  public boolean isFull() {
    // With limit 5 this turns true at the fifth item. With the default Integer.MAX_VALUE it is
    // true only once count reaches that value.
    return count >= limit;
  }


  /**
   * Returns a listing of all queue elements as array.
   */
  public PriorityQueueItem[] toItemArray() {
    PriorityQueueItem[] array = new PriorityQueueItem[this.count];
    PriorityQueueItem temp = this.first;
    
    for (int i = 0; i < this.count; ++i) {
      array[i] = temp;
      temp = temp.getNextPriorityQueueItem();
    }

    return array;
  }
  

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer s = new StringBuffer(super.toString());

    s.append(" [Size = " + this.count + "; First = " + this.first + "; Limit = " + this.limit + "; Priorities = " + this.priorityLevels + "]\n[");
    
    PriorityQueueItem temp = this.first;
    
    while (temp != null) {
      s.append(temp + " : " + temp.getPriority() + ", ");
      temp = temp.getNextPriorityQueueItem();
    }

    s.append("]");
    return s.toString();
  }
  
  
  /**
   * Gets the limit of the <code>FixedPriorityQueue</code>.
   * @return the limit of the queue or <code>Integer.MAX_VALUE</code> if the queue
   *         has no limit
   */
  public int getLimit() {
    return this.limit;
  }
  
  
  /**
   * This method sets the limit of the <code>FixedPriorityQueue</code>.
   * When the limit is reached, the method
   * <code>isFull</code> returns <code>true</code>. Otherwise is <code>false</code>.
   * A non-positive limit sets <code>Integer.MAX_VALUE</code>, which is the default.
   * @param limit limit of the queue
   */
  public void setLimit(int limit) {
    // Example: setLimit(0) or setLimit(-3) stores Integer.MAX_VALUE, and setLimit(5) stores 5.
    this.limit = (limit > 0) ? limit : Integer.MAX_VALUE;
  }


  /**
   * Returns number of elements in queue
   */
  public int size() {
    return count;
  }
  
  /**
   * @return <tt>true</tt> if there are no elements in the queue, <tt>false</tt> otherwise
   */
  public boolean isEmpty() {
    return count == 0;
  }
}
