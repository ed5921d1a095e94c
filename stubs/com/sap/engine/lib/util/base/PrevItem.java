/*
 * Stand-in for the application-server host's utility library: an item that carries its own link
 * to the previous item of the list it is in.
 */
package com.sap.engine.lib.util.base;

public interface PrevItem extends Item {

  PrevItem getPrev();

  void setPrev(PrevItem prev);
}
