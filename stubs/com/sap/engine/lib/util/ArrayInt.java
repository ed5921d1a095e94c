/*
 * Stand-in for the application-server host's utility library: a growable list of int values.
 * Indexes out of range throw ArrayIndexOutOfBoundsException.
 */
package com.sap.engine.lib.util;

public class ArrayInt extends PrimitiveArray {

  public ArrayInt() {
    super(new int[10]);
  }

  public void add(int value) {
    ensure(count + 1);
    ((int[]) data)[count++] = value;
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
    return ((int[]) data)[index];
  }

  public void set(int index, int value) {
    check(index);
    ((int[]) data)[index] = value;
  }

  public int firstElement() {
    checkNotEmpty();
    return ((int[]) data)[0];
  }

  public int removeAt(int index) {
    int value = get(index);
    remove(index);
    return value;
  }

  public void copyInto(int srcPos, int[] dest, int destPos, int length) {
    copy(srcPos, dest, destPos, length);
  }

  public int[] toArray() {
    return (int[]) values();
  }
}
