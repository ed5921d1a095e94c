/*
 * Stand-in for the application-server host's utility library: an iteration over a snapshot of a
 * container, unaffected by later changes of the container.
 */
package com.sap.engine.lib.util.iterators;

public interface SnapShotEnumeration {

  boolean hasNext();

  Object next();
}
