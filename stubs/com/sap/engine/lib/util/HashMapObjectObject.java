/*
 * Stand-in for the application-server host's utility library: an Object to Object hash map (not
 * synchronized), like java.util.Hashtable without the locking. keys(), elements() and
 * elementsIterator() iterate over snapshots.
 */
package com.sap.engine.lib.util;

import com.sap.engine.lib.util.iterators.RootIterator;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HashMapObjectObject extends AbstractDataStructure {

  protected Map map;

  public HashMapObjectObject() {
    map = new HashMap();
  }

  public Object get(Object key) {
    return map.get(key);
  }

  public Object put(Object key, Object value) {
    return map.put(key, value);
  }

  public Object remove(Object key) {
    return map.remove(key);
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  public Enumeration keys() {
    return new SnapShot(keyArray());
  }

  public Enumeration elements() {
    return new SnapShot(valueArray());
  }

  public RootIterator keysIterator() {
    return new SnapShot(keyArray());
  }

  public RootIterator elementsIterator() {
    return new SnapShot(valueArray());
  }

  private Object[] keyArray() {
    synchronized (map) {
      return map.keySet().toArray();
    }
  }

  private Object[] valueArray() {
    synchronized (map) {
      return map.values().toArray();
    }
  }
}
