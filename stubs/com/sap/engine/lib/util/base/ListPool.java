/*
 * Stand-in for the application-server host's utility library: a thread-safe pool of reusable
 * items, kept in a list linked through the items' own next links. A subclass implements
 * ListPoolInstanceCreator to make new items when the pool is empty.
 */
package com.sap.engine.lib.util.base;

public abstract class ListPool {

  private NextItem free = null;
  private final int initialSize;
  private boolean filled = false;

  public ListPool(int initialSize) {
    this.initialSize = initialSize;
  }

  /** Takes an item from the pool, or a new one if the pool is empty. */
  public synchronized NextItem getObject() {
    if (!filled) {
      // filled on first use, when the subclass is fully constructed
      filled = true;
      for (int i = 0; i < initialSize; i++) {
        releaseObject(((ListPoolInstanceCreator) this).newInstance());
      }
    }
    NextItem item = free;
    if (item == null) {
      return ((ListPoolInstanceCreator) this).newInstance();
    }
    free = item.getNext();
    item.setNext(null);
    return item;
  }

  /** Resets the item (clearItem) and returns it to the pool. */
  public synchronized void releaseObject(NextItem item) {
    item.clearItem();
    item.setNext(free);
    free = item;
  }
}
