/*
 * Stand-in for the application-server host's utility library: a thread-safe int to int hash map.
 */
package com.sap.engine.lib.util;

import java.util.Collections;
import java.util.HashMap;

public class ConcurrentHashMapIntInt extends HashMapIntInt {

  public ConcurrentHashMapIntInt() {
    map = Collections.synchronizedMap(new HashMap());
  }
}
