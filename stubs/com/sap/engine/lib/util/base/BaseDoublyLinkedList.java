/*
 * Stand-in for the application-server host's utility library: an intrusive doubly linked list.
 * It links the callers' own LinearItem objects through their next/prev fields (no node objects):
 * the first item has no prev, the last no next, and a removed item has both links cleared.
 * elementsIterator() reads each successor before returning an item, so the returned item may be
 * removed while iterating.
 */
package com.sap.engine.lib.util.base;

import com.sap.engine.lib.util.AbstractDataStructure;
import com.sap.engine.lib.util.iterators.RootIterator;

public class BaseDoublyLinkedList extends AbstractDataStructure {

  protected LinearItem first = null;
  protected LinearItem last = null;
  protected int count = 0;

  public int size() {
    return count;
  }

  /** Unlinks all items. */
  public void clear() {
    LinearItem item = first;
    while (item != null) {
      LinearItem next = (LinearItem) item.getNext();
      item.setNext(null);
      item.setPrev(null);
      item = next;
    }
    first = last = null;
    count = 0;
  }

  /** Adds the item at the head. */
  public void addItem(LinearItem item) {
    item.setPrev(null);
    item.setNext(first);
    if (first == null) {
      last = item;
    } else {
      first.setPrev(item);
    }
    first = item;
    count++;
  }

  /** Adds the item at the tail. */
  public void addLastItem(LinearItem item) {
    item.setNext(null);
    item.setPrev(last);
    if (last == null) {
      first = item;
    } else {
      last.setNext(item);
    }
    last = item;
    count++;
  }

  /** Unlinks an item of this list; an item that is in no list is left alone. */
  public void removeItem(LinearItem item) {
    if (item != first && item.getPrev() == null) {
      return;
    }
    LinearItem prev = (LinearItem) item.getPrev();
    LinearItem next = (LinearItem) item.getNext();
    if (prev == null) {
      first = next;
    } else {
      prev.setNext(next);
    }
    if (next == null) {
      last = prev;
    } else {
      next.setPrev(prev);
    }
    item.setNext(null);
    item.setPrev(null);
    count--;
  }

  /** Removes the item if this list contains it. */
  public void removeElement(LinearItem item) {
    if (containsItem(item)) {
      removeItem(item);
    }
  }

  public boolean containsItem(LinearItem item) {
    for (LinearItem i = first; i != null; i = (LinearItem) i.getNext()) {
      if (i == item) {
        return true;
      }
    }
    return false;
  }

  public LinearItem getFirstItem() {
    return first;
  }

  public LinearItem getLastItem() {
    return last;
  }

  /** The item at the index, or null if the index is out of range. */
  public LinearItem getItem(int index) {
    if (index < 0 || index >= count) {
      return null;
    }
    LinearItem item = first;
    for (int i = 0; i < index; i++) {
      item = (LinearItem) item.getNext();
    }
    return item;
  }

  public RootIterator elementsIterator() {
    return new RootIterator() {
      private LinearItem current = first;

      public boolean isAtEnd() {
        return current == null;
      }

      public Object next() {
        LinearItem item = current;
        if (item != null) {
          current = (LinearItem) item.getNext();
        }
        return item;
      }
    };
  }
}
