/*
 * Stand-in for the application-server host's utility library: a long to Object hash map (not
 * synchronized). get() of a missing key returns null; put() and remove() return the old value.
 */
package com.sap.engine.lib.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HashMapLongObject extends PrimitiveTypeDataStructure {

  protected Map map;

  public HashMapLongObject() {
    map = new HashMap();
  }

  public Object get(long key) {
    return map.get(Long.valueOf(key));
  }

  public Object put(long key, Object value) {
    return map.put(Long.valueOf(key), value);
  }

  public Object remove(long key) {
    return map.remove(Long.valueOf(key));
  }

  public boolean containsKey(long key) {
    return map.containsKey(Long.valueOf(key));
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  public long[] getAllKeys() {
    synchronized (map) {
      long[] keys = new long[map.size()];
      int i = 0;
      for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
        keys[i++] = ((Long) it.next()).longValue();
      }
      return keys;
    }
  }

  public Object[] getAllValues() {
    synchronized (map) {
      return map.values().toArray();
    }
  }

  public Enumeration elements() {
    return new SnapShot(getAllValues());
  }

  public Object clone() {
    HashMapLongObject copy = (HashMapLongObject) shallowCopy();
    synchronized (map) {
      copy.map = new HashMap(map);
    }
    return copy;
  }
}
