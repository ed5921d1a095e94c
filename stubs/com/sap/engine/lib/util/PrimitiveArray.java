/*
 * Stand-in for the application-server host's utility library: the common part of ArrayInt and
 * ArrayLong, a growable list over an array of primitive values. Indexes out of range throw
 * ArrayIndexOutOfBoundsException.
 */
package com.sap.engine.lib.util;

import java.lang.reflect.Array;
import java.util.NoSuchElementException;

abstract class PrimitiveArray extends PrimitiveTypeDataStructure {

  /** An int[] or a long[]; its first count elements are the list. */
  Object data;
  int count = 0;

  PrimitiveArray(Object data) {
    this.data = data;
  }

  public int size() {
    return count;
  }

  public void clear() {
    count = 0;
  }

  public void removeAllElements() {
    count = 0;
  }

  /** Removes the elements from index 'from' (inclusive) to 'to' (exclusive). */
  public void removeRange(int from, int to) {
    if (from < 0 || to > count || from > to) {
      throw new ArrayIndexOutOfBoundsException(from);
    }
    System.arraycopy(data, to, data, from, count - to);
    count -= to - from;
  }

  public Object clone() {
    PrimitiveArray copy = (PrimitiveArray) shallowCopy();
    copy.data = values();
    return copy;
  }

  /** The list as a new array. */
  Object values() {
    Object result = Array.newInstance(data.getClass().getComponentType(), count);
    System.arraycopy(data, 0, result, 0, count);
    return result;
  }

  void copy(int srcPos, Object dest, int destPos, int length) {
    if (srcPos < 0 || srcPos + length > count) {
      throw new ArrayIndexOutOfBoundsException(srcPos + length);
    }
    System.arraycopy(data, srcPos, dest, destPos, length);
  }

  /** Inserts the first length values at index, shifting the following elements. */
  void insert(int index, Object values, int length) {
    if (index < 0 || index > count) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    ensure(count + length);
    System.arraycopy(data, index, data, index + length, count - index);
    System.arraycopy(values, 0, data, index, length);
    count += length;
  }

  /** Removes the element at index, which the caller has read (get). */
  void remove(int index) {
    System.arraycopy(data, index + 1, data, index, count - index - 1);
    count--;
  }

  void ensure(int capacity) {
    int length = Array.getLength(data);
    if (capacity > length) {
      Object bigger = Array.newInstance(data.getClass().getComponentType(), Math.max(capacity, length * 2));
      System.arraycopy(data, 0, bigger, 0, count);
      data = bigger;
    }
  }

  void check(int index) {
    if (index < 0 || index >= count) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }

  void checkNotEmpty() {
    if (count == 0) {
      throw new NoSuchElementException();
    }
  }
}
