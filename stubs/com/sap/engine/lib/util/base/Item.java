/*
 * Stand-in for the application-server host's utility library: an element of the host's linked
 * containers and pools, which can be reset for reuse and copied.
 */
package com.sap.engine.lib.util.base;

public interface Item {

  void clearItem();

  Object clone();
}
