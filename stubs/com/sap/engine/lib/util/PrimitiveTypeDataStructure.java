/*
 * Stand-in for the application-server host's utility library: base of the containers that hold
 * primitive keys or elements. clone() gives an independent copy of the contents.
 */
package com.sap.engine.lib.util;

public abstract class PrimitiveTypeDataStructure extends AbstractDataStructure {

  public abstract Object clone();

  /** Object.clone() without the checked exception, for the subclasses' copies. */
  protected Object shallowCopy() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
