/*
 * Stand-in for the application-server host's configuration manager: one node of the configuration
 * tree, holding named entries (any value) and named sub-configurations. Changes take effect at
 * once and are seen by every holder of the node.
 */
package com.sap.engine.frame.core.configuration;

public interface Configuration {

  /** Slash-separated path of this node from the root of the tree. */
  public String getPath();

  /** Returns the value of the entry, or null if there is none. */
  public Object getConfigEntry(String name);

  /** Adds the entry or replaces its value. */
  public void modifyConfigEntry(String name, Object value);

  public String[] getAllSubConfigurationNames();

  /** Returns the sub-configuration, or null if there is none. */
  public Configuration getSubConfiguration(String name);

  /** Adds an empty sub-configuration. Returns null if the name is taken already. */
  public Configuration createSubConfiguration(String name);

  /** Removes the sub-configuration with everything below it; an unknown name is ignored. */
  public void deleteSubConfiguration(String name);
}
