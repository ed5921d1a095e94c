/*
 * Stand-in for the application-server host's utility library: common base of the container
 * classes of com.sap.engine.lib.util.
 */
package com.sap.engine.lib.util;

import java.io.Serializable;

public abstract class AbstractDataStructure implements Cloneable, Serializable {

  public abstract int size();

  public abstract void clear();

  public boolean isEmpty() {
    return size() == 0;
  }
}
