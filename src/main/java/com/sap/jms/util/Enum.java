package com.sap.jms.util;

import java.io.Serializable;

/**
 * Base of the type-safe enumerations: a constant is known by its name, which is also the key of
 * its message text.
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

  public String toString() {
    return name;
  }
}
