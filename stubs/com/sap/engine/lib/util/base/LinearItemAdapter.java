/*
 * Stand-in for the application-server host's utility library: a base class that holds the
 * LinearItem links for its subclasses.
 */
package com.sap.engine.lib.util.base;

public abstract class LinearItemAdapter implements LinearItem, Cloneable {

  private NextItem next = null;
  private PrevItem prev = null;

  public NextItem getNext() {
    return next;
  }

  public void setNext(NextItem next) {
    this.next = next;
  }

  public PrevItem getPrev() {
    return prev;
  }

  public void setPrev(PrevItem prev) {
    this.prev = prev;
  }

  public void clearItem() {
    next = null;
    prev = null;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
