/*
 * Stand-in for the application-server host's utility library: a thread-safe ArrayObject.
 */
package com.sap.engine.lib.util;

import java.util.ArrayList;
import java.util.Collections;

public class ConcurrentArrayObject extends ArrayObject {

  public ConcurrentArrayObject() {
    list = Collections.synchronizedList(new ArrayList());
  }
}
