/*
 * Stand-in for the application-server host's utility library: a growable list of long values.
 * Indexes out of range throw ArrayIndexOutOfBoundsException.
 */
package com.sap.engine.lib.util;

public class ArrayLong extends PrimitiveArray {

  public ArrayLong() {
    super(new long[10]);
  }

  public void add(long value) {
    ensure(count + 1);
    ((long[]) data)[count++] = value;
  }

  /** Inserts the values at index, shifting the following elements. */
  public void addAll(int index, long[] values) {
    insert(index, values, values.length);
  }

  public void addAll(int index, ArrayLong values) {
    insert(index, values.data, values.count);
  }

  public long get(int index) {
    check(index);
    return ((long[]) data)[index];
  }

  public long firstElement() {
    checkNotEmpty();
    return ((long[]) data)[0];
  }

  public long removeAt(int index) {
    long value = get(index);
    remove(index);
    return value;
  }

  public void copyInto(int srcPos, long[] dest, int destPos, int length) {
    copy(srcPos, dest, destPos, length);
  }

  public long[] toArray() {
    return (long[]) values();
  }
}
