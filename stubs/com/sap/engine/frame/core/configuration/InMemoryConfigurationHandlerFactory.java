/*
 * Stand-in for the application-server host's configuration manager: the configuration tree held
 * in memory and kept in one file, so that it outlives the process as the host's does. The host
 * creates one on the file in its data folder and hands it to every node; the tree is read from the
 * file when the host starts and written to it whenever it changes.
 */
package com.sap.engine.frame.core.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class InMemoryConfigurationHandlerFactory implements ConfigurationHandlerFactory {

  private final File file;
  private final Node root;

  /** The tree kept in the file: the one stored there, or an empty one if there is no file yet. */
  public InMemoryConfigurationHandlerFactory(File file) {
    this.file = file;
    Node stored = null;
    if (file.exists()) {
      try {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
          stored = (Node) in.readObject();
        } finally {
          in.close();
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read the configuration from " + file + ": " + e);
      }
    }
    root = stored != null ? stored : new Node("");
    root.attach(this);
  }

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

  /** Writes the whole tree to a new file that then takes the place of the old one; under the lock. */
  private void save() {
    File written = new File(file.getPath() + ".new");
    try {
      file.getAbsoluteFile().getParentFile().mkdirs();
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(written));
      try {
        out.writeObject(root);
      } finally {
        out.close();
      }
      if (!written.renameTo(file) && !(file.delete() && written.renameTo(file))) {
        throw new IOException("cannot replace " + file);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write the configuration to " + file + ": " + e);
    }
  }

  /** A node of the tree; all nodes share the factory's lock, so the file is written whole. */
  private static class Node implements Configuration, Serializable {

    private String path;
    private HashMap entries = new HashMap();
    private LinkedHashMap children = new LinkedHashMap();
    private transient InMemoryConfigurationHandlerFactory owner;

    Node(String path) {
      this.path = path;
    }

    void attach(InMemoryConfigurationHandlerFactory owner) {
      this.owner = owner;
      for (Iterator i = children.values().iterator(); i.hasNext();) {
        ((Node) i.next()).attach(owner);
      }
    }

    public String getPath() {
      return path;
    }

    public Object getConfigEntry(String name) {
      synchronized (owner) {
        return entries.get(name);
      }
    }

    public void modifyConfigEntry(String name, Object value) {
      synchronized (owner) {
        entries.put(name, value);
        owner.save();
      }
    }

    public String[] getAllSubConfigurationNames() {
      synchronized (owner) {
        return (String[]) children.keySet().toArray(new String[children.size()]);
      }
    }

    public Configuration getSubConfiguration(String name) {
      synchronized (owner) {
        return (Configuration) children.get(name);
      }
    }

    public Configuration createSubConfiguration(String name) {
      synchronized (owner) {
        if (children.containsKey(name)) {
          return null;
        }
        Node child = new Node(path.length() == 0 ? name : path + "/" + name);
        child.owner = owner;
        children.put(name, child);
        owner.save();
        return child;
      }
    }

    public void deleteSubConfiguration(String name) {
      synchronized (owner) {
        if (children.remove(name) != null) {
          owner.save();
        }
      }
    }
  }
}
