/*
 * Stand-in for the application-server host's utility library: a cursor over a copy of a
 * container's elements, taken when it is created, so the container may change meanwhile. It
 * serves as RootIterator, SnapShotEnumeration and java.util.Enumeration.
 */
package com.sap.engine.lib.util;

import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.engine.lib.util.iterators.SnapShotEnumeration;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class SnapShot implements RootIterator, SnapShotEnumeration, Enumeration {

  private final Object[] elements;
  private int pos = 0;

  SnapShot(Object[] elements) {
    this.elements = elements;
  }

  public boolean isAtEnd() {
    return pos >= elements.length;
  }

  public boolean hasNext() {
    return pos < elements.length;
  }

  public boolean hasMoreElements() {
    return pos < elements.length;
  }

  public Object next() {
    if (pos >= elements.length) {
      throw new NoSuchElementException();
    }
    return elements[pos++];
  }

  public Object nextElement() {
    return next();
  }

  /** The Integer keys of the map, a consistent copy. */
  static int[] intKeys(Map map) {
    synchronized (map) {
      int[] keys = new int[map.size()];
      int i = 0;
      for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
        keys[i++] = ((Integer) it.next()).intValue();
      }
      return keys;
    }
  }

  /** An EnumerationInt over a copy of int values. */
  static EnumerationInt ints(final int[] values) {
    return new EnumerationInt() {
      private int i = 0;

      public boolean hasMoreElements() {
        return i < values.length;
      }

      public int nextElement() {
        if (i >= values.length) {
          throw new NoSuchElementException();
        }
        return values[i++];
      }
    };
  }
}
