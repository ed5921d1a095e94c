/*
 * Stand-in for the application-server host's utility library: an int to int hash map (not
 * synchronized). get() of a missing key returns 0; callers test containsKey first.
 */
package com.sap.engine.lib.util;

import java.util.HashMap;
import java.util.Map;

public class HashMapIntInt extends PrimitiveTypeDataStructure {

  protected Map map;

  public HashMapIntInt() {
    this(16);
  }

  public HashMapIntInt(int initialCapacity) {
    map = new HashMap(initialCapacity);
  }

  public int get(int key) {
    Integer value = (Integer) map.get(Integer.valueOf(key));
    return value == null ? 0 : value.intValue();
  }

  public void put(int key, int value) {
    map.put(Integer.valueOf(key), Integer.valueOf(value));
  }

  public void remove(int key) {
    map.remove(Integer.valueOf(key));
  }

  public boolean containsKey(int key) {
    return map.containsKey(Integer.valueOf(key));
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  public int[] getAllKeys() {
    return SnapShot.intKeys(map);
  }

  public EnumerationInt keys() {
    return SnapShot.ints(getAllKeys());
  }

  public Object clone() {
    HashMapIntInt copy = (HashMapIntInt) shallowCopy();
    synchronized (map) {
      copy.map = new HashMap(map);
    }
    return copy;
  }
}
