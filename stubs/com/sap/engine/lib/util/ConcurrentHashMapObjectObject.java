/*
 * Stand-in for the application-server host's utility library: a thread-safe Object to Object
 * hash map; its iterators run over snapshots, so entries may be removed while iterating.
 */
package com.sap.engine.lib.util;

import java.util.Collections;
import java.util.HashMap;

public class ConcurrentHashMapObjectObject extends HashMapObjectObject {

  public ConcurrentHashMapObjectObject() {
    map = Collections.synchronizedMap(new HashMap());
  }
}
