/*
 * Stand-in for the application-server host's configuration manager: the configuration tree held
 * in memory. The host creates one and hands it to every node, so the tree lives as long as the
 * host.
 */
package com.sap.engine.frame.core.configuration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class InMemoryConfigurationHandlerFactory implements ConfigurationHandlerFactory {

  private Node root = new Node("");

  public Configuration getConfiguration(String path) {
    Configuration node = root;
    StringTokenizer names = new StringTokenizer(path, "/");
    while (names.hasMoreTokens()) {
      String name = names.nextToken();
      Configuration child = node.createSubConfiguration(name);
      node = (child != null) ? child : node.getSubConfiguration(name);
    }
    return node;
  }

  private static class Node implements Configuration {

    private String path;
    private HashMap entries = new HashMap();
    private LinkedHashMap children = new LinkedHashMap();

    Node(String path) {
      this.path = path;
    }

    public String getPath() {
      return path;
    }

    public synchronized Object getConfigEntry(String name) {
      return entries.get(name);
    }

    public synchronized void modifyConfigEntry(String name, Object value) {
      entries.put(name, value);
    }

    public synchronized String[] getAllSubConfigurationNames() {
      return (String[]) children.keySet().toArray(new String[children.size()]);
    }

    public synchronized Configuration getSubConfiguration(String name) {
      return (Configuration) children.get(name);
    }

    public synchronized Configuration createSubConfiguration(String name) {
      if (children.containsKey(name)) {
        return null;
      }
      Node child = new Node(path.length() == 0 ? name : path + "/" + name);
      children.put(name, child);
      return child;
    }

    public synchronized void deleteSubConfiguration(String name) {
      children.remove(name);
    }
  }
}
