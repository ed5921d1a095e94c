// Stand-in for the application-server host: thrown when a listener or processor is registered twice.
package com.sap.engine.frame.cluster.message;

public class ListenerAlreadyRegisteredException extends Exception {
  public ListenerAlreadyRegisteredException(String message) {
    super(message);
  }
}
