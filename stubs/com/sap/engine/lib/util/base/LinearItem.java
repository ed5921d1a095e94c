/*
 * Stand-in for the application-server host's utility library: a node of the intrusive doubly
 * linked lists (BaseDoublyLinkedList, BaseDeque). The links live in the item itself, so an item
 * is in at most one such list at a time.
 */
package com.sap.engine.lib.util.base;

public interface LinearItem extends NextItem, PrevItem {
}
