/*
 * Stand-in for the application-server host's utility library: a thread-safe long to Object hash
 * map; each get/put/remove is atomic, getAllKeys(), getAllValues() and elements() are consistent
 * snapshots.
 */
package com.sap.engine.lib.util;

import java.util.Collections;
import java.util.HashMap;

public class ConcurrentHashMapLongObject extends HashMapLongObject {

  public ConcurrentHashMapLongObject() {
    map = Collections.synchronizedMap(new HashMap());
  }
}
