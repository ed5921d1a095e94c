/*
 * Stand-in for the application-server host's utility library: a linked list (not synchronized),
 * used as a FIFO queue: add() appends at the tail, remove(0) takes the head.
 */
package com.sap.engine.lib.util;

public class LinkedList extends AbstractDataStructure {

  private final java.util.LinkedList list = new java.util.LinkedList();

  public void add(Object element) {
    list.add(element);
  }

  public Object remove(int index) {
    return list.remove(index);
  }

  public int size() {
    return list.size();
  }

  public void clear() {
    list.clear();
  }
}
