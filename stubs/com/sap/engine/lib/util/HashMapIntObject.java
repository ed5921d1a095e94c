/*
 * Stand-in for the application-server host's utility library: an int to Object hash map (not
 * synchronized). get() of a missing key returns null; put() and remove() return the old value.
 */
package com.sap.engine.lib.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HashMapIntObject extends PrimitiveTypeDataStructure {

  protected Map map;

  public HashMapIntObject() {
    this(16);
  }

  public HashMapIntObject(int initialCapacity) {
    map = new HashMap(initialCapacity);
  }

  public Object get(int key) {
    return map.get(Integer.valueOf(key));
  }

  public Object put(int key, Object value) {
    return map.put(Integer.valueOf(key), value);
  }

  public Object remove(int key) {
    return map.remove(Integer.valueOf(key));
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

  public Object[] getAllValues() {
    synchronized (map) {
      return map.values().toArray();
    }
  }

  public EnumerationInt keys() {
    return SnapShot.ints(getAllKeys());
  }

  public Enumeration elements() {
    return new SnapShot(getAllValues());
  }

  public Object clone() {
    HashMapIntObject copy = (HashMapIntObject) shallowCopy();
    synchronized (map) {
      copy.map = new HashMap(map);
    }
    return copy;
  }
}
