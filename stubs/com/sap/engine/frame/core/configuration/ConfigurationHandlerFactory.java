/*
 * Stand-in for the application-server host's configuration manager: access to the configuration
 * tree that all nodes of the host share.
 */
package com.sap.engine.frame.core.configuration;

public interface ConfigurationHandlerFactory {

  /** Returns the node at the slash-separated path, creating the missing nodes on the way. */
  public Configuration getConfiguration(String path);
}
