// Stand-in for the application-server host: the start. It starts the host with one dispatcher
// node and the server nodes (setting "jms.servers", default 1), the JMS service on each (the
// dispatcher's client port is the setting "jms.port", default 5555), offers the shell, then runs
// the shell commands typed on standard input on the chosen node ("node <clusterId>" switches)
// until "exit" or the end of the input, and stops the services. Each further server node gets the
// service's classes from a loader of its own, as a JVM of its own would give.
package com.sap.engine.boot;

import com.sap.engine.frame.Host;
import com.sap.engine.frame.HostNode;
import com.sap.jms.dispatcher.JMSDispatcherFrame;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.JMSServerFrame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class Launcher {

  /** Starts a host whose dispatcher listens on the port; stop it with Host.stop(). */
  public static Host start(int port, int servers) throws Exception {
    Host host = new Host();
    Properties properties = new Properties();
    properties.setProperty("/tcp", String.valueOf(port));
    HostNode dispatcher = host.addNode((byte) 1, properties);
    HostNode[] nodes = new HostNode[servers];
    for (int i = 0; i < servers; i++) {
      // the service's properties: its instances keep their transaction logs in the data folder
      Properties service = new Properties();
      service.setProperty(JMSServerInstanceMBean.PROP_TRANSACTION_STORE_PATH, System.getProperty("jms.data.dir", "./data"));
      nodes[i] = host.addNode((byte) 2, service);
    }
    // as in a cluster, the dispatcher is up before the server nodes start the service
    host.startService(dispatcher, new JMSDispatcherFrame());
    for (int i = 0; i < servers; i++) {
      host.startService(nodes[i], i == 0 ? new JMSServerFrame() : new NodeLoader().loadClass(JMSServerFrame.class.getName()).newInstance());
    }
    host.offer("shell");
    return host;
  }

  /**
   * Each node of a real cluster runs in its own JVM. The service of a further server node gets the
   * com.sap.jms classes, and so their static state, from a loader of its own; the host's classes,
   * the JDK and the libraries come from the host's class path, as for the first server node.
   */
  static class NodeLoader extends URLClassLoader {
    NodeLoader() {
      super(new URL[] {JMSServerFrame.class.getProtectionDomain().getCodeSource().getLocation()}, Launcher.class.getClassLoader());
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class loaded = findLoadedClass(name);
        // ResourceAccessor stays the host's: the host's localization library takes it
        if (loaded == null && name.startsWith("com.sap.jms.") && !name.equals("com.sap.jms.util.ResourceAccessor")) {
          try {
            loaded = findClass(name);
          } catch (ClassNotFoundException e) {
            // not part of the service (test classes): the host's
          }
        }
        return loaded != null ? loaded : super.loadClass(name, resolve);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int port = Integer.getInteger("jms.port", 5555).intValue();
    Host host = start(port, Integer.getInteger("jms.servers", 1).intValue());
    HostNode node = host.getNodes()[1];
    System.out.println("JMS dispatcher on port " + port + ", commands go to " + node + " (node <clusterId> switches, exit ends)");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
      String[] words = line.trim().split("\\s+");
      if (words[0].equals("node") && words.length == 2 && words[1].matches("\\d+") && host.getNode(Integer.parseInt(words[1])) != null) {
        node = host.getNode(Integer.parseInt(words[1]));
      } else if (!node.getShell().execute(line, System.in, System.out)) {
        System.out.println("Unknown command on " + node + ": " + line);
      }
    }
    host.stop();
  }
}
