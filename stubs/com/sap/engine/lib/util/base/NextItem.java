/*
 * Stand-in for the application-server host's utility library: an item that carries its own link
 * to the next item of the list it is in (intrusive singly linked lists and ListPool).
 */
package com.sap.engine.lib.util.base;

public interface NextItem extends Item {

  NextItem getNext();

  void setNext(NextItem next);
}
