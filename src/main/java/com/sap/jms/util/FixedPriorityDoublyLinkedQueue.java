package com.sap.jms.util;

import com.sap.engine.lib.util.base.Item;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class represents a doubly-linked flexible first-in-first-out (FIFO) queue with fixed
 * priority levels.
 * Items from the this queue are getting dequeueing for processing messages with priorities.
 * The enqueueing of the items is at the end according to priority.
 */
public class FixedPriorityDoublyLinkedQueue implements Cloneable {
  /**
   * Lowest priority level for an item.
   */
  public static final int LOWEST_PRIORITY = 0;
  /**
   * The highest priority level for an item. The <code>FixedPriorityQueue</code> can
   * use one of the priorities from <code>0</code> to <code>HIGHEST_PRIOTITY</code>
   * inclusively.
   */
  public final int HIGHEST_PRIORITY; 
  
  //Defines the amount of the possible priority levels. Their values are: 0, 1, 2, ..., priorityLevels - 1.
  protected int priorityLevels = 1;
  
  /**
   * Invariant: the list runs from the highest priority at first to the lowest at last, and the
   * items of one priority form one contiguous run, oldest first. lastPointers[p] is the tail of
   * the run for p, or null when no item has priority p.
   */
  protected PriorityQueueItem first = null; //The first element of the queue.
  protected PriorityQueueItem last = null; //The last element of the queue.
  protected PriorityQueueItem[] lastPointers = null;  //The pointers to the last item of the indexed priotity level.
  /**
   * Every loop below that walks by index is bounded by count, so count must change in step with
   * every link and unlink.
   */
  protected int count; //The count of the available elements in the queue.
  
  /**
   * Constructor of the fixed priority queue with different number of priority levels. The 
   * <code>HIGHEST_PRIORITY</code> variable is initialized.
   * @param priorityLevels the number of possible priority levels. From <code>0</code> to <code>priorityLevels - 1</code> inclusive.
   */
  public FixedPriorityDoublyLinkedQueue(int priorityLevels) {
    // No range check is made: a negative value throws NegativeArraySizeException at the allocation
    // below, and 0 gives a queue where every priority index is out of bounds.
    this.priorityLevels = priorityLevels;
    
    HIGHEST_PRIORITY = priorityLevels - 1;
    
    lastPointers = new PriorityQueueItem[priorityLevels];
  }

  
  /**
   * Enqueues the specified item to the queue by the specified priority at the tail of the queue.
   * @param item the item to be enqueued.
   * @param priority the priority for the queue item.
   */
  public void enqueueWithPriority(PriorityQueueItem item, int priority) {
    // Precondition: priority is in 0..HIGHEST_PRIORITY, or ArrayIndexOutOfBoundsException is
    // thrown. It must also match item.getPriority(), because dequeue, deleteLastItem and
    // deleteItem find the run through getPriority() and not through this argument.
    PriorityQueueItem priorityLastItem = lastPointers[priority];

    if(priorityLastItem == null) { //If there is not message with this priority level
      PriorityQueueItem higherPriority = null;
      
      // The new item starts the run for priority and belongs right after the tail of the nearest
      // higher run present. Example with 10 levels and [9a, 9b, 5a, 2a]: enqueuing at 7 finds
      // lastPointers[9] = 9b, so the item lands between 9b and 5a.
      for(int i = priority + 1; i < this.priorityLevels; i++) { //Go in search of a higher priority in the queue
        higherPriority = lastPointers[i];
        if(higherPriority != null) {
          break;
        }
      }
      
      if(higherPriority != null) { //There is a higher priority level in the queue. Otherwise no item has a higher priority. 
        item.setPreviousPriorityQueueItem(higherPriority); //Puts the new item after the items with the next higher priority level
        PriorityQueueItem next = higherPriority.getNextPriorityQueueItem(); //Gets the following item
        
        // A null successor means the higher run ended the list, so the new item becomes the tail.
        if(next == null) {
          last = item;
        }
        else {
          next.setPreviousPriorityQueueItem(item);
        }
        
        item.setNextPriorityQueueItem(next);
        higherPriority.setNextPriorityQueueItem(item);
      }
      else { //No item has a higher priority, so the item goes to the head of the queue.
        // Reached only when nothing of equal or higher priority is queued, so the item is now the
        // highest and goes to the head.
        item.setPreviousPriorityQueueItem(null);
        if(this.first == null) {
          this.last = item;
        }
        else {
          this.first.setPreviousPriorityQueueItem(item);
        }
        item.setNextPriorityQueueItem(this.first);
        this.first = item;
      }
    }
    else { //If the list with the same priority is not empty.
      // Appending after the current tail of the same run keeps FIFO order within a priority.
      item.setPreviousPriorityQueueItem(priorityLastItem);
      PriorityQueueItem next = priorityLastItem.getNextPriorityQueueItem(); 
      
      if(next == null) {
        last = item;
      }
      else {
        next.setPreviousPriorityQueueItem(item);
      }
      
      item.setNextPriorityQueueItem(next);
      priorityLastItem.setNextPriorityQueueItem(item);
    }

    // Every path ends here, because the new item is always the newest, and so the tail, of its
    // run.
    lastPointers[priority] = item;
    count++;
  }

  
  /**
   * Inserts the specified item to the queue by the specified priority to a correct 
   * position in the queue. The position is found by comparing the items.
   * @param item the item to be enqueued.
   * @param priority the priority for the queue item.
   */
  public void insert(PriorityQueueItem item, int priority) {
    // Items must implement Comparable, or the casts below throw ClassCastException. Within a run
    // the order comes from compareTo and not from arrival.
    PriorityQueueItem prev = null;
    PriorityQueueItem next = null;

    // The search window starts after the tail of the nearest higher run. When there is none it
    // starts at the head, which is compared on its own because it has no predecessor to link from.
    for(int i = priority + 1; i < this.priorityLevels; i++) { //Go in search of a higher priority in the queue
      prev = lastPointers[i];
      if(prev != null) {
        break;
      }
    }
    
    if(prev == null) { //If the queue is empty or there is not a higher priority
      if(this.first == null) { //If the queue is empty
        this.first = item;
        this.last = item;
        
        lastPointers[priority] = item; //Sets the pointer for the last element in the priority list.
        
        count++;
        
        return;
      }
      
      //If there is not a higher priority
      if(((Comparable)this.first).compareTo(item) > 0) {
        item.setPreviousPriorityQueueItem(null);
        item.setNextPriorityQueueItem(this.first);
        this.first.setPreviousPriorityQueueItem(item);
        
        this.first = item;
        
        if(item.getNextPriorityQueueItem().getPriority() != priority) {
          lastPointers[priority] = item;
        }
        
        count++;
        
        return;
      }
      
      // The head does not sort after the item, so the walk continues from it.
      prev = this.first;
    }

    //Here is the position in the queue
    next = prev.getNextPriorityQueueItem();
    
    if(next == null) { //prev is the tail, so the item will be appended at the end of the queue
      this.last = item;
    }
    else {
      for( ; ; ) {
        // Strictly greater: equal items are passed, so an equal newcomer goes after them and keeps
        // arrival order among equals.
        if(((Comparable)next).compareTo(item) > 0) { //The position in the queue is here
          prev = next.getPreviousPriorityQueueItem();
          next.setPreviousPriorityQueueItem(item);
          
          break;
        }
        else {
          prev = next;
          next = next.getNextPriorityQueueItem();
          
          if(next == null) {  //The item will be appended at the end of the queue
            this.last = item;
            
            break;
          }
        }
      }
    }
    
    item.setPreviousPriorityQueueItem(prev);
    item.setNextPriorityQueueItem(next);
    prev.setNextPriorityQueueItem(item);

    // The item is the tail of its run only when its successor has another priority or it ends the
    // list.
    if((next == null) || (next.getPriority() != priority)) {
      this.lastPointers[priority] = item;
    }
    
    this.count++;
  }
  
  
  /**
   * Gets the first item from the queue and removes it.
   * @return the first item from the queue.
   */
  public PriorityQueueItem dequeue() {
    // An empty queue yields null rather than throwing.
    if (this.count == 0) {
      return null;
    }

    int priority = first.getPriority(); //Gets the priority of the first item

    // The head is always the oldest item of the highest run, so it is that run's tail only when
    // the run holds one item.
    if (this.lastPointers[priority] == this.first) { //If lastPointers refers the first item
      this.lastPointers[priority] = null; //this is first and last item with its priority
      //At this moment in the queue all elements with this priority will be removed.
    }
    
    PriorityQueueItem temp = this.first;
    this.first = this.first.getNextPriorityQueueItem();
    if (this.first != null) {
      this.first.setPreviousPriorityQueueItem(null);
    }

    // Items must extend Item: the removed item is cast to Item for clearItem, which throws
    // ClassCastException otherwise.
    --count;
    
    // When the last item leaves, last would otherwise still reference the removed item; both ends
    // are reset so the next enqueue sees an empty queue.
    if (this.count == 0) {
      this.last = null;
      this.first = null;
    }
    
    ((Item) temp).clearItem();

    return temp;
  }
  
  
  /**
   * Deletes the last item in the queue.
   * @return the removed last item of the queue.
   */
  public PriorityQueueItem deleteLastItem() {
    if (this.count == 0) {
      return null;
    }

    // With one item the tail is also the head, so dequeue resets first, last and the run pointer
    // together.
    if (this.count == 1) {
      return dequeue();
    } 
    else {
      int priority = this.last.getPriority(); //Gets the priority of the last item
      PriorityQueueItem temp = this.last;
      PriorityQueueItem beforeLast = this.last.getPreviousPriorityQueueItem();

      // beforeLast is non-null here because count is at least 2.
      if (beforeLast.getPriority() != priority) {
        lastPointers[priority] = null; //this is the first item with this priority
        //At this moment in the queue the items are without the last element.
      } 
      else {
        this.lastPointers[priority] = beforeLast;
      }
      
      this.last = beforeLast;
      last.setNextPriorityQueueItem(null);

      --count;
      
      ((Item) temp).clearItem();
      
      return temp;
    }
  }

  
  /**
   * Deletes a specified element from the queue.
   * @param messageItem the item to be removed.
   */
  public void deleteItem(PriorityQueueItem messageItem) {
    // Precondition: messageItem is linked into this queue. Nothing checks membership, and count is
    // decremented regardless.
    PriorityQueueItem prev;
    PriorityQueueItem next;
    int priority;

    prev = messageItem.getPreviousPriorityQueueItem();
    next = messageItem.getNextPriorityQueueItem();

    priority = messageItem.getPriority();

    // The run pointer moves before unlinking, while the item's links still show its predecessor.
    // That predecessor is the new run tail only if it has the same priority.
    if (this.lastPointers[priority] == messageItem) {
      PriorityQueueItem previous = messageItem.getPreviousPriorityQueueItem();
      
      if ((previous != null) && (previous.getPriority() == priority)) {
        this.lastPointers[priority] = previous;
      } 
      else {
        this.lastPointers[priority] = null;
      }
    }

    if (prev == null) {
      this.first = next;
    } 
    else {
      prev.setNextPriorityQueueItem(next);
    }
    
    if (next == null) {
      this.last = prev;
      
      if (this.last != null) {
        this.last.setNextPriorityQueueItem(null);
      }
    } 
    else {
      next.setPreviousPriorityQueueItem(prev);
    }

    ((Item) messageItem).clearItem();
    
    --count;
  }

  
  /**
   * Returns the last element of the queue.
   * @return a reference to the last element from the queue.
   */
  public PriorityQueueItem getLastItem() {
    return this.last;
  }

  
  /**
   * Returns the last element of the queue with the specified priority.
   * @param priority the number of the priority level which is searched.
   * @return a reference to the last element with this priority or <code>null</code> if there is none.
   * If it is out of bounds, ArrayIndexOutOfBoundsException is thrown.
   */
  public PriorityQueueItem getLastItem(int priority) {
    return lastPointers[priority];
  }
  
  
  /**
   * Clears the queue.
   */
  public void clear() {
    this.first = null;
    this.last = null;
    this.count = 0;

    // Every run pointer must be nulled, or a later enqueue would link after an item that is no
    // longer in the list.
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
    FixedPriorityDoublyLinkedQueue result = null;

    try {
      result = (FixedPriorityDoublyLinkedQueue) super.clone();
    } 
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }

    if (this.count == 0) {
      result.lastPointers = new PriorityQueueItem[this.priorityLevels];
      return result;
    }

    PriorityQueueItem temp = this.first;
    PriorityQueueItem newFirst = (PriorityQueueItem)((Item)this.first).clone();
    PriorityQueueItem newItem = newFirst;
    PriorityQueueItem[] newPriorityPointers = new PriorityQueueItem[this.priorityLevels];
    this.setClonedPriorityMark(temp, newPriorityPointers, newFirst);
    
    // Bounded by count and starting from the already cloned head, the walk copies exactly count
    // items in list order.
    for (int i = 1; i < this.count; ++i) {
      temp = temp.getNextPriorityQueueItem();
      
      PriorityQueueItem tempCloning = (PriorityQueueItem) ((Item) temp).clone(); //Clones the next item.
      setClonedPriorityMark(temp, newPriorityPointers, tempCloning);
      newItem.setNextPriorityQueueItem(tempCloning);
      tempCloning.setPreviousPriorityQueueItem(newItem);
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
  private void setClonedPriorityMark(PriorityQueueItem item,
      PriorityQueueItem[] newPriorityPointers, PriorityQueueItem tempCloning) {
    // One check per level per item makes the copy cost count times priorityLevels. A level matches
    // only the item that ends its run.
    for(int i = 0; i < priorityLevels; i++) {
      if(item == lastPointers[i]) {
        newPriorityPointers[i] = tempCloning;
      }
    }
  }
  

  /**
   * Compares this queue with another one.
   * @return <tt>true</tt> if this and the specified queue are equal, false if 
   *         the specified object is not types of FixedPriorityDoublyLindkedQueue
   */
  public boolean equals(Object obj) {
    // Queues are equal when they hold equal items in the same order. The number of priority levels
    // is not compared.
    if(!(obj instanceof FixedPriorityDoublyLinkedQueue)) { //If this is not type of the FixedPriorityDoublyLinkedQueue
      return false;
    }
    else {
      if(count != ((FixedPriorityDoublyLinkedQueue)obj).count) { //If the queues have different size of elements
        return false;
      }
      else if (count == 0) { //If the queues remains empty
      return true;
      }
      
      PriorityQueueItem currentTemp = this.first;
      PriorityQueueItem checkedTemp = ((FixedPriorityDoublyLinkedQueue)obj).first;
      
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
    // A constant hash stays consistent with equals, which depends on mutable contents, but every
    // queue lands in the same bucket.
    return 1;
  }

  
  /**
   * Checks if the <code>FixedPriorityQueue</code> contains some item.
   * @param item item to be looked for
   * @return true, if element is found; false otherwise
   */
  public boolean containsItem(PriorityQueueItem item) {
    PriorityQueueItem temp = this.first;

    // Matching uses equals, not identity, so an equal but distinct item counts as present.
    for(int i = 0; i < count; i++ ) {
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
    PriorityQueueItem temp = this.first;
    
    // Returns the queued instance, which may be a different object from the argument.
    for (int i = 0; i < this.count; ++i) {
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
  if (index >= this.count || index < 0) {
    return null;
  } 
  else {
    PriorityQueueItem temp = this.first;

    // Costs index steps from the head. There is no walk back from last.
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
   * Gets the first queue item of a priority from the queue.
   * @param priority the priority of the queue element for search.
   * @return a reference to the first element of the particular priority queue.
   */
  public PriorityQueueItem getFirstItem(int priority) {
    if(lastPointers[priority] == null) { //If there is no item with this priority
      return null;
    }
    
    PriorityQueueItem prev = null;
    
    // A run begins right after the tail of the nearest higher run present, or at the head when
    // there is none.
    for(int i = priority + 1; i < priorityLevels; i++) { //Go in search of a higher priority in the queue
      prev = lastPointers[i];
      
      if(prev != null) {
        break;
      }
    }
    
    if(prev != null) { //There are other items with higher priority in the queue.
      return prev.getNextPriorityQueueItem();
    }
    
    return this.first;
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
    
    // Keeps scanning after a match so that the highest matching index wins.
    for (int i = 0; i < this.count; ++i) {
      if (temp.equals(item)) {
        lastIndex = i;
      }

      temp = temp.getNextPriorityQueueItem();
    }

    return lastIndex;
  }

  
  /**
   * Returns a listing of all queue elements as array.
   * @return an array with all elements of the queue.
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
   * Returns a string representation of the fixed priority queue.
   * @return a string with all items from the queue.
   */
  public String toString() {
    StringBuffer s = new StringBuffer(super.toString());

    s.append(" [Size = " + this.count + "; First = " + this.first + "; Priorities = " + this.priorityLevels + "]\n[");
    
    PriorityQueueItem temp = this.first;
    
    // Walks by null links instead of count.
    while (temp != null) {
      s.append(temp + " : " + temp.getPriority() + ", ");
      temp = temp.getNextPriorityQueueItem();
    }

    s.append("]");
    return s.toString();
  }

  
  /**
   * Returns the count of the items in the queue!
   * @return the count of the items in the queue.
   */
  public int size() {
    return count;
  }
  
  
  /**
   * Gets a flag value if the queue is empty.
   * @return <tt>true</tt> if there are not elements in the queue, <tt>false</tt> otherwise.
   */
  public boolean isEmpty() {
    return count == 0;
  }
  
  
  /**
   * Returns an enumerator for the whole queue.
   * @return an enumerator to iterate the queue with elements.
   */
  public Enumeration elements() {
    return new QueueEnumeration();
  }
  
  
  /**
   * Returns an enumerator for the particular priority queue.
   * @param priority the priority of the queue elements for search.
   * @return an enumerator to iterate the particular priority queue with elements.
   */
  public Enumeration elements(int priority) {
    return new PriorityEnumeration(priority);
  }

  
  /**
   * A <code>QueueEnumeration</code> object 
   * enumerates the queue elements in the order they are stored.
   *
   */
  protected class QueueEnumeration implements Enumeration {
    private PriorityQueueItem next = first;
    private int counter = 0;
    
    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
      // No copy is taken: the head is captured at creation and the live count is read on each
      // call, so the queue must not change while enumerating.
      return this.counter < count;
    }
    
    
    /**
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement() {
      PriorityQueueItem itemToReturn = null;
      
      if (this.next != null) {
        itemToReturn = this.next;
        next = next.getNextPriorityQueueItem();
        counter++;
        return itemToReturn;
      }

      throw new NoSuchElementException();
    }
  }

  
  /**
   * A <code>PriorityEnumeration</code> object 
   * enumerates the queue 
   * elements only with such priority as <code>priority</code>.
   *
   */
  protected class PriorityEnumeration implements Enumeration {
    private PriorityQueueItem next;
    private int priority;

    /**
     * @param priority the priority of the elements to enumerate
     */
    protected PriorityEnumeration(int priority) {
      this.priority = priority;
      this.next = getFirstItem(priority);
    }
    

    /*
     * Returns 'true' if 'next' is valid and it's priority is equal to 
     * the selected priority.
     */
    public boolean hasMoreElements() {
      // Runs are contiguous, so the first item of another priority ends the enumeration.
      return (this.next != null) && (this.next.getPriority() == this.priority);
    }
    

    /**
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement() {
      PriorityQueueItem itemToReturn = null;
      
      if (hasMoreElements()) {
        itemToReturn = this.next;
        next = next.getNextPriorityQueueItem();
        
        return itemToReturn;
      }
      
      throw new NoSuchElementException();
    }
  }
}
