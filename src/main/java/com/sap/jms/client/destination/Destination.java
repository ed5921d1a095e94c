package com.sap.jms.client.destination;

import java.io.Serializable;

/**
 * A destination as the server binds it into the naming service: its name, its id and the name
 * of the server instance that holds it.
 */
public abstract class Destination implements javax.jms.Destination, Serializable {

  static final long serialVersionUID = 1L;

  protected String name;
  protected int destinationID;
  protected String instanceName = null;

  protected Destination(String name, int destinationID) {
    this.name = name;
    this.destinationID = destinationID;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public String toString() {
    return name;
  }
}
