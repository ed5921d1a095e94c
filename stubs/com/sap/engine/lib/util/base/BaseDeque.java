/*
 * Stand-in for the application-server host's utility library: an intrusive deque over
 * BaseDoublyLinkedList. The pop and top operations return null when the deque is empty.
 */
package com.sap.engine.lib.util.base;

public class BaseDeque extends BaseDoublyLinkedList {

  public void pushLeft(LinearItem item) {
    addItem(item);
  }

  public void pushRight(LinearItem item) {
    addLastItem(item);
  }

  public LinearItem topLeft() {
    return first;
  }

  public LinearItem popLeft() {
    LinearItem item = first;
    if (item != null) {
      removeItem(item);
    }
    return item;
  }

  public LinearItem popRight() {
    LinearItem item = last;
    if (item != null) {
      removeItem(item);
    }
    return item;
  }
}
