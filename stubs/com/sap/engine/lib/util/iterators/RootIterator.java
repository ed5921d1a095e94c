/*
 * Stand-in for the application-server host's utility library: a cursor whose next() returns the
 * current element and advances.
 */
package com.sap.engine.lib.util.iterators;

public interface RootIterator {

  boolean isAtEnd();

  Object next();
}
