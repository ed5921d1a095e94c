/*
 * Stand-in for the application-server host's utility library: a thread-safe int to Object hash
 * map; getAllKeys() and getAllValues() are consistent snapshots.
 */
package com.sap.engine.lib.util;

import java.util.Collections;
import java.util.HashMap;

public class ConcurrentHashMapIntObject extends HashMapIntObject {

  public ConcurrentHashMapIntObject() {
    map = Collections.synchronizedMap(new HashMap());
  }
}
