/*
 * Stand-in for the application-server host's utility library: a growable list of objects, like
 * java.util.Vector without the locking. elementsIterator() and elementsEnumeration() run over
 * snapshots, so the list may change while they are used.
 */
package com.sap.engine.lib.util;

import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.engine.lib.util.iterators.SnapShotEnumeration;

import java.util.ArrayList;
import java.util.List;

public class ArrayObject extends AbstractDataStructure {

  protected List list;

  public ArrayObject() {
    list = new ArrayList();
  }

  public void add(Object element) {
    list.add(element);
  }

  public void addElement(Object element) {
    list.add(element);
  }

  public Object get(int index) {
    return list.get(index);
  }

  /** Removes the first element equal to the given one; false if there is none. */
  public boolean remove(Object element) {
    return list.remove(element);
  }

  public boolean contains(Object element) {
    return list.contains(element);
  }

  public int indexOf(Object element) {
    return list.indexOf(element);
  }

  public int size() {
    return list.size();
  }

  public void clear() {
    list.clear();
  }

  /** Cuts the list to newSize elements or pads it with nulls. */
  public void setSize(int newSize) {
    synchronized (list) {
      while (list.size() > newSize) {
        list.remove(list.size() - 1);
      }
      while (list.size() < newSize) {
        list.add(null);
      }
    }
  }

  public Object[] toArray() {
    return list.toArray();
  }

  public RootIterator elementsIterator() {
    return new SnapShot(list.toArray());
  }

  public SnapShotEnumeration elementsEnumeration() {
    return new SnapShot(list.toArray());
  }
}
