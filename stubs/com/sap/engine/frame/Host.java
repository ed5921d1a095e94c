// Stand-in for the application-server host: the cluster in one JVM. It holds the nodes (one
// service context each), starts and stops their services and tells the other nodes, keeps the
// cluster lock table, the unique numbers, the shared services of the object registry, the JNDI
// tree with the H2 data source, and the pooled threads that carry the work between the nodes.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.event.ServiceEventListener;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.configuration.InMemoryConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.interfaces.security.HostSecurityContext;
import com.sap.engine.services.jndi.H2DataSource;
import com.sap.engine.services.jndi.MemoryContext;
import com.sap.engine.services.timeout.TimerTimeoutManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.naming.Context;
import javax.naming.NamingException;

public class Host {

  /** The address the dispatchers' client sockets bind to. */
  final InetAddress address;
  final ExecutorService threads;
  /** "timeout" and "security", one of each per host ("jmx" is the node's). */
  final HashMap services = new HashMap();
  /** The security service, one per JVM as the engine's is: services keep it once they have it. */
  static final HostSecurityContext SECURITY = new HostSecurityContext();
  /** The configuration tree, kept in the data folder across restarts. */
  final ConfigurationHandlerFactory configuration;

  private final ArrayList nodes = new ArrayList();
  private final ArrayList started = new ArrayList();
  private final HashMap locks = new HashMap();
  private final HashMap queues = new HashMap();
  private int pendingEvents;
  private long lastNumber;
  private int lastConnectionId;

  public Host() throws UnknownHostException, NamingException {
    address = InetAddress.getByName(System.getProperty("jms.bind.address", "127.0.0.1"));
    String data = System.getProperty("jms.data.dir", "./data");
    configuration = new InMemoryConfigurationHandlerFactory(new File(data, "configuration.ser"));
    threads = Executors.newCachedThreadPool(new ThreadFactory() {
      private int count;

      public synchronized Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "host-" + (++count));
        thread.setDaemon(true);
        return thread;
      }
    });
    services.put("timeout", new TimerTimeoutManager());
    services.put("security", SECURITY);
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContext.class.getName());
    MemoryContext.bindPath("ds://SAP/JMS_DS", new H2DataSource(data));
  }

  /** Adds a node of the given type (1 dispatcher, 2 server) with the service properties. */
  public synchronized HostNode addNode(byte type, Properties properties) {
    HostNode node = new HostNode(this, 100 + nodes.size(), type, properties);
    nodes.add(node);
    return node;
  }

  public synchronized HostNode getNode(int clusterId) {
    for (int i = 0; i < nodes.size(); i++) {
      HostNode node = (HostNode) nodes.get(i);
      if (node.getClusterId() == clusterId) {
        return node;
      }
    }
    return null;
  }

  public synchronized HostNode[] getNodes() {
    return (HostNode[]) nodes.toArray(new HostNode[nodes.size()]);
  }

  /**
   * Starts the service frame (an ApplicationServiceFrame on a server node, a
   * CommunicationServiceFrame on a dispatcher) on the node and tells the other nodes.
   */
  public void startService(HostNode node, Object frame) throws ServiceException {
    node.frame = frame;
    node.state = 2;
    try {
      if (frame instanceof ApplicationServiceFrame) {
        ((ApplicationServiceFrame) frame).start(node);
      } else {
        ((CommunicationServiceFrame) frame).start(node);
      }
    } catch (ServiceException e) {
      stopped(node);
      throw e;
    }
    node.state = 3;
    synchronized (this) {
      started.add(node);
    }
    raise(node, true);
  }

  /** Stops the service of the node, frees its locks and sockets and tells the other nodes. */
  public void stopService(HostNode node) {
    synchronized (this) {
      if (!started.remove(node)) {
        return;
      }
    }
    node.state = 5;
    try {
      if (node.frame instanceof ApplicationServiceFrame) {
        ((ApplicationServiceFrame) node.frame).stop();
      } else {
        ((CommunicationServiceFrame) node.frame).stop();
      }
    } finally {
      stopped(node);
      raise(node, false);
    }
  }

  /**
   * Stops the services as a cluster goes down: the dispatchers first, so none waits for a new
   * lock owner, then the server nodes in the reverse order of their start. Each stop waits until
   * the other nodes have heard of the stops before it.
   */
  public void stop() throws InterruptedException {
    HostNode[] running;
    synchronized (this) {
      running = (HostNode[]) started.toArray(new HostNode[started.size()]);
    }
    for (byte type = 1; type <= 2; type++) {
      for (int i = running.length - 1; i >= 0; i--) {
        if (running[i].getType() == type) {
          awaitEvents();
          stopService(running[i]);
        }
      }
    }
  }

  /**
   * The administrator changes service properties of the node: they are stored in its service
   * state, then the whole set, changes applied, is handed to the running service; its answer is
   * returned.
   */
  public boolean changeProperties(HostNode node, Properties properties) {
    Properties merged = node.getProperties();
    merged.putAll(properties);
    if (node.frame instanceof ApplicationServiceFrame) {
      return ((ApplicationServiceFrame) node.frame).changeProperties(merged);
    }
    return ((CommunicationServiceFrame) node.frame).changeProperties(merged);
  }

  /** Returns once the other nodes have heard of the services started and stopped so far. */
  public synchronized void awaitEvents() throws InterruptedException {
    while (pendingEvents > 0) {
      wait();
    }
  }

  /** Makes the interface available on every node (each node has its own "shell"). */
  public void offer(String name) {
    HostNode[] all = getNodes();
    for (int i = 0; i < all.length; i++) {
      all[i].offer(name, "shell".equals(name) ? all[i].shell : services.get(name));
    }
  }

  private void stopped(HostNode node) {
    node.stopped();
    synchronized (this) {
      for (Iterator i = locks.values().iterator(); i.hasNext();) {
        if (i.next() == node) {
          i.remove();
        }
      }
    }
  }

  /** serviceStarted/serviceStopped on the other nodes, in order per node. */
  private void raise(final HostNode node, final boolean start) {
    HostNode[] all = getNodes();
    for (int i = 0; i < all.length; i++) {
      final HostNode target = all[i];
      // only a service that listens already hears of it, and only while it still listens
      final ServiceEventListener listener = target.serviceListener;
      if (target != node && listener != null) {
        synchronized (this) {
          pendingEvents++;
        }
        post("event:" + target.getClusterId(), new Runnable() {
          public void run() {
            try {
              if (listener == target.serviceListener && start) {
                listener.serviceStarted(node);
              } else if (listener == target.serviceListener) {
                listener.serviceStopped(node);
              }
            } finally {
              synchronized (Host.this) {
                pendingEvents--;
                Host.this.notifyAll();
              }
            }
          }
        });
      }
    }
  }

  /** Runs the task on a pooled thread after the tasks posted before under the same key. */
  void post(Object key, Runnable task) {
    synchronized (queues) {
      LinkedList queue = (LinkedList) queues.get(key);
      if (queue != null) {
        queue.add(task);
        return;
      }
      queue = new LinkedList();
      queue.add(task);
      queues.put(key, queue);
    }
    final Object drained = key;
    threads.execute(new Runnable() {
      public void run() {
        while (true) {
          Runnable next;
          synchronized (queues) {
            LinkedList queue = (LinkedList) queues.get(drained);
            if (queue.isEmpty()) {
              queues.remove(drained);
              return;
            }
            next = (Runnable) queue.removeFirst();
          }
          try {
            next.run();
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /** Exclusive: held by anyone (also this node) means LockException. */
  synchronized void lock(HostNode owner, String key) throws LockException {
    HostNode holder = (HostNode) locks.get(key);
    if (holder != null) {
      throw new LockException("Lock " + key + " is held by node " + holder.getClusterId());
    }
    locks.put(key, owner);
  }

  synchronized void unlock(HostNode owner, String key) {
    if (locks.get(key) == owner) {
      locks.remove(key);
    }
  }

  /** Time-based, so the numbers keep increasing across restarts of the host. */
  synchronized long nextNumber() {
    long number = System.currentTimeMillis() * 1000;
    lastNumber = number > lastNumber ? number : lastNumber + 1;
    return lastNumber;
  }

  synchronized int nextConnectionId() {
    return ++lastConnectionId;
  }
}
