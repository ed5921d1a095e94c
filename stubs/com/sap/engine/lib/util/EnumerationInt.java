/*
 * Stand-in for the application-server host's utility library: an enumeration of int values.
 */
package com.sap.engine.lib.util;

public interface EnumerationInt {

  boolean hasMoreElements();

  int nextElement();
}
