/*
 * Stand-in for the application-server host's utility library: a growable list of int values.
 * Indexes out of range throw ArrayIndexOutOfBoundsException.
 */
package com.sap.engine.lib.util;

import java.util.NoSuchElementException;

public class ArrayInt extends PrimitiveTypeDataStructure {

  private int[] data;
  private int count = 0;

  public ArrayInt() {
    data = new int[10];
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

  public void add(int value) {
    ensure(count + 1);
    data[count++] = value;
  }

  public void addElement(int value) {
    add(value);
  }

  /** Inserts the values at index, shifting the following elements. */
  public void addAll(int index, int[] values) {
    insert(index, values, values.length);
  }

  public void addAll(int index, ArrayInt values) {
    insert(index, values.data, values.count);
  }

  public int get(int index) {
    check(index);
    return data[index];
  }

  public void set(int index, int value) {
    check(index);
    data[index] = value;
  }

  public int firstElement() {
    if (count == 0) {
      throw new NoSuchElementException();
    }
    return data[0];
  }

  public int removeAt(int index) {
    check(index);
    int value = data[index];
    System.arraycopy(data, index + 1, data, index, count - index - 1);
    count--;
    return value;
  }

  /** Removes the elements from index 'from' (inclusive) to 'to' (exclusive). */
  public void removeRange(int from, int to) {
    if (from < 0 || to > count || from > to) {
      throw new ArrayIndexOutOfBoundsException(from);
    }
    System.arraycopy(data, to, data, from, count - to);
    count -= to - from;
  }

  public void copyInto(int srcPos, int[] dest, int destPos, int length) {
    if (srcPos < 0 || srcPos + length > count) {
      throw new ArrayIndexOutOfBoundsException(srcPos + length);
    }
    System.arraycopy(data, srcPos, dest, destPos, length);
  }

  public int[] toArray() {
    int[] result = new int[count];
    System.arraycopy(data, 0, result, 0, count);
    return result;
  }

  public Object clone() {
    ArrayInt copy = (ArrayInt) shallowCopy();
    copy.data = (int[]) data.clone();
    return copy;
  }

  private void insert(int index, int[] values, int length) {
    if (index < 0 || index > count) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    ensure(count + length);
    System.arraycopy(data, index, data, index + length, count - index);
    System.arraycopy(values, 0, data, index, length);
    count += length;
  }

  private void ensure(int capacity) {
    if (capacity > data.length) {
      int[] bigger = new int[Math.max(capacity, data.length * 2)];
      System.arraycopy(data, 0, bigger, 0, count);
      data = bigger;
    }
  }

  private void check(int index) {
    if (index < 0 || index >= count) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }
}
