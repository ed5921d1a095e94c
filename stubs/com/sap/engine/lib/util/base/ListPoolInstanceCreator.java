/*
 * Stand-in for the application-server host's utility library: creates the new instances of a
 * ListPool.
 */
package com.sap.engine.lib.util.base;

public interface ListPoolInstanceCreator {

  NextItem newInstance();
}
