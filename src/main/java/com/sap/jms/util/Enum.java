package com.sap.jms.util;

import java.io.Serializable;

/**
 * Base of the type-safe enumerations: a constant is known by its name, which is also the key of
 * its message text. Two constants are equal when they have the same class and name, so a
 * constant stays equal to itself after serialization.
 */
public abstract class Enum implements Serializable {

  static final long serialVersionUID = 1L;

  private final String name;

  protected Enum(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((Enum) o).name.equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return name;
  }
}
