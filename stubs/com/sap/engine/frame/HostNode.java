// Stand-in for the application-server host: one node of the cluster and the service context the
// host gives the service running on it. The node is its own cluster element, monitor, message
// channel, session layer (client sockets on a dispatcher, client requests on a server node), load
// balancer, kernel (threads, pool, locking, monitor), container registry and service state.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.balance.ApplicationDestination;
import com.sap.engine.frame.cluster.balance.Loadbalance;
import com.sap.engine.frame.cluster.event.ServiceEventListener;
import com.sap.engine.frame.cluster.message.AnswerSet;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.cluster.message.MultipleAnswer;
import com.sap.engine.frame.cluster.message.PartialResponseException;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.cluster.session.ApplicationConnection;
import com.sap.engine.frame.cluster.session.ApplicationSessionContext;
import com.sap.engine.frame.cluster.session.ApplicationSessionProcessor;
import com.sap.engine.frame.cluster.session.CommunicationConnection;
import com.sap.engine.frame.cluster.session.CommunicationSessionContext;
import com.sap.engine.frame.cluster.session.CommunicationSessionProcessor;
import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.AdministrativeLocking;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.monitor.CoreMonitor;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.frame.state.ServiceState;
import com.sap.engine.interfaces.security.HostSecurityContextObject;
import com.sap.engine.interfaces.shell.HostShell;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class HostNode implements ServiceContext, CommunicationServiceContext, ClusterContext,
    ClusterElement, ClusterMonitor, MessageContext, ApplicationSessionContext,
    CommunicationSessionContext, ApplicationConnection, Loadbalance, ServiceContainerContext,
    ObjectRegistry, CoreContext, ThreadSystem, PoolContext, LockingContext, AdministrativeLocking,
    CoreMonitor, ServiceState {

  /** The thread context of each thread: its own security context object. */
  private static final ThreadLocal THREAD_CONTEXT = new ThreadLocal() {
    protected Object initialValue() {
      final Object security = new HostSecurityContextObject();
      return new ClientThreadContext() {
        public Object getContextObject(String name) {
          return "security".equals(name) ? security : null;
        }
      };
    }
  };

  final Host host;
  final HostShell shell = new HostShell();
  /** Each node has its own MBean server; the configuration store below it is the host's. */
  private final MBeanServer jmx = MBeanServerFactory.newMBeanServer();
  Object frame;
  volatile byte state;
  volatile ServiceEventListener serviceListener;

  private final int id;
  private final byte type;
  private final Properties properties;
  private volatile MessageListener messageListener;
  private volatile ApplicationSessionProcessor applicationProcessor;
  volatile CommunicationSessionProcessor communicationProcessor;
  private ContainerEventListener containerListener;
  private Set containerNames;
  private final HashMap offered = new HashMap();
  private ManagementInterface managementInterface;
  private final HashMap consumers = new HashMap();
  private int lastConsumer;
  private int nextElement;
  private final HashMap serverSockets = new HashMap();
  /** The open client connections of a dispatcher, by connection id. */
  final HashMap connections = new HashMap();

  /** Replies of this server node to the client connections of the dispatchers. */
  private final CommunicationConnection replies = new CommunicationConnection() {
    public void send(int dispatcherId, int connectionId, byte[] data, int offset, int length) throws ClusterException {
      HostNode dispatcher = host.getNode(dispatcherId);
      HostConnection connection = null;
      if (dispatcher != null) {
        synchronized (dispatcher.connections) {
          connection = (HostConnection) dispatcher.connections.get(new Integer(connectionId));
        }
      }
      if (connection == null) {
        throw new ClusterException("No connection " + connectionId + " on dispatcher " + dispatcherId);
      }
      connection.reply(data, offset, length);
    }
  };

  HostNode(Host host, int id, byte type, Properties properties) {
    this.host = host;
    this.id = id;
    this.type = type;
    this.properties = properties;
  }

  // ClusterElement

  public int getClusterId() {
    return id;
  }

  public byte getType() {
    return type;
  }

  public byte getState() {
    return state;
  }

  public String getName() {
    return (type == 1 ? "dispatcher_" : "server_") + id;
  }

  public InetAddress getAddress() {
    return host.address;
  }

  // contexts

  public ClusterContext getClusterContext() {
    return this;
  }

  public ServiceContainerContext getContainerContext() {
    return this;
  }

  public CoreContext getCoreContext() {
    return this;
  }

  public ServiceState getServiceState() {
    return this;
  }

  public ClusterMonitor getClusterMonitor() {
    return this;
  }

  public MessageContext getMessageContext() {
    return this;
  }

  public ApplicationSessionContext getApplicationSessionContext() {
    return this;
  }

  public CommunicationSessionContext getCommunicationSessionContext() {
    return this;
  }

  public Loadbalance getLoadbalanceContext() {
    return this;
  }

  public ObjectRegistry getObjectRegistry() {
    return this;
  }

  public ThreadSystem getThreadSystem() {
    return this;
  }

  public PoolContext getPoolContext() {
    return this;
  }

  public LockingContext getLockingContext() {
    return this;
  }

  public AdministrativeLocking getAdministrativeLocking() {
    return this;
  }

  public CoreMonitor getCoreMonitor() {
    return this;
  }

  public ConfigurationHandlerFactory getConfigurationHandlerFactory() {
    return host.configuration;
  }

  // ClusterMonitor

  public ClusterElement getCurrentParticipant() {
    return this;
  }

  public ClusterElement getParticipant(int clusterId) {
    return host.getNode(clusterId);
  }

  public ClusterElement[] getParticipants() {
    return host.getNodes();
  }

  public ClusterElement[] getServiceNodes() {
    HostNode[] all = host.getNodes();
    ArrayList running = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      if (all[i].state == 3) {
        running.add(all[i]);
      }
    }
    return (ClusterElement[]) running.toArray(new ClusterElement[running.size()]);
  }

  // MessageContext

  public synchronized void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException {
    if (messageListener != null) {
      throw new ListenerAlreadyRegisteredException("Message listener already registered on node " + id);
    }
    messageListener = listener;
  }

  public void unregisterListener() {
    messageListener = null;
  }

  public void send(int clusterId, final int messageType, byte[] message, int offset, int length) throws ClusterException {
    final HostNode target = listening(clusterId);
    final byte[] copy = copy(message, offset, length);
    host.post("message:" + id + ">" + clusterId + ":" + messageType, new Runnable() {
      public void run() {
        MessageListener listener = target.messageListener;
        if (listener != null) {
          listener.receive(id, messageType, copy, 0, copy.length);
        }
      }
    });
  }

  public void send(int clusterId, byte elementType, int messageType, byte[] message, int offset, int length) throws ClusterException {
    HostNode[] targets = targets(clusterId, elementType);
    for (int i = 0; i < targets.length; i++) {
      send(targets[i].id, messageType, message, offset, length);
    }
  }

  /** The target's listener answers in the calling thread, so the timeout never runs out. */
  public MessageAnswer sendAndWaitForAnswer(int clusterId, int messageType, byte[] message, int offset, int length, long timeout) throws ClusterException {
    MessageListener listener = listening(clusterId).messageListener;
    MessageAnswer answer = listener == null ? null : listener.receiveWait(id, messageType, copy(message, offset, length), 0, length);
    if (answer == null) {
      throw new ClusterException("No answer from node " + clusterId);
    }
    return new MessageAnswer(copy(answer.getMessage(), answer.getOffset(), answer.getLength()));
  }

  public MultipleAnswer sendAndWaitForAnswer(int clusterId, byte elementType, int messageType, byte[] message, int offset, int length, long timeout) throws ClusterException, PartialResponseException {
    HostNode[] targets = targets(clusterId, elementType);
    AnswerSet answers = new AnswerSet();
    String failed = null;
    for (int i = 0; i < targets.length; i++) {
      try {
        answers.put(targets[i].id, sendAndWaitForAnswer(targets[i].id, messageType, message, offset, length, timeout));
      } catch (RuntimeException e) {
        failed = e.toString();
      } catch (ClusterException e) {
        failed = e.getMessage();
      }
    }
    if (failed != null) {
      throw new PartialResponseException(failed, answers);
    }
    return answers;
  }

  private HostNode listening(int clusterId) throws ClusterException {
    HostNode target = host.getNode(clusterId);
    if (target == null || target.messageListener == null) {
      throw new ClusterException("No message listener on node " + clusterId);
    }
    return target;
  }

  /** clusterId 0: the other nodes of the type whose service listens for messages. */
  private HostNode[] targets(int clusterId, byte elementType) throws ClusterException {
    if (clusterId != 0) {
      return new HostNode[] {listening(clusterId)};
    }
    HostNode[] all = host.getNodes();
    ArrayList targets = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      if (all[i] != this && all[i].type == elementType && all[i].messageListener != null) {
        targets.add(all[i]);
      }
    }
    return (HostNode[]) targets.toArray(new HostNode[targets.size()]);
  }

  private static byte[] copy(byte[] data, int offset, int length) {
    byte[] copy = new byte[length];
    System.arraycopy(data, offset, copy, 0, length);
    return copy;
  }

  // ApplicationSessionContext (server node)

  public CommunicationConnection getConnection() {
    return replies;
  }

  public synchronized void registerProcessor(ApplicationSessionProcessor processor) throws ListenerAlreadyRegisteredException {
    if (applicationProcessor != null) {
      throw new ListenerAlreadyRegisteredException("Session processor already registered on node " + id);
    }
    applicationProcessor = processor;
  }

  public void unregisterProcessor() {
    applicationProcessor = null;
    communicationProcessor = null;
  }

  // ApplicationConnection (dispatcher): client request to the bound server node

  public void send(final Connection connection, byte[] data, int offset, int length) throws ClusterException {
    final HostNode server = host.getNode(connection.getDestinationId());
    if (server == null || server.applicationProcessor == null) {
      throw new ClusterException("The service does not run on node " + connection.getDestinationId());
    }
    final byte[] copy = copy(data, offset, length);
    host.post("request:" + connection.getConnectionId(), new Runnable() {
      public void run() {
        ApplicationSessionProcessor processor = server.applicationProcessor;
        if (processor != null) {
          processor.request(id, connection.getConnectionId(), copy, 0, copy.length);
        }
      }
    });
  }

  // CommunicationSessionContext (dispatcher)

  public synchronized void registerProcessor(CommunicationSessionProcessor processor) throws ListenerAlreadyRegisteredException {
    if (communicationProcessor != null) {
      throw new ListenerAlreadyRegisteredException("Session processor already registered on node " + id);
    }
    communicationProcessor = processor;
  }

  /** Each accepted socket becomes a HostConnection that reads on its own thread. */
  public void openServerSocket(int port, String options) throws IOException {
    final ClientPort server = new ClientPort();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(host.address, port));
    synchronized (serverSockets) {
      serverSockets.put(new Integer(port), server);
    }
    host.threads.execute(new Runnable() {
      public void run() {
        try {
          while (true) {
            Socket socket = server.accept();
            host.threads.execute(new HostConnection(HostNode.this, socket, host.nextConnectionId()));
          }
        } catch (IOException e) {
          // closed
        } finally {
          server.released.countDown();
        }
      }
    });
  }

  /**
   * A client port whose close returns only once the thread accepting on it has let go: a socket
   * closed while a thread is blocked in accept is released, and refuses connections, only then.
   */
  private static class ClientPort extends ServerSocket {
    final CountDownLatch released = new CountDownLatch(1);

    ClientPort() throws IOException {
    }

    public void close() throws IOException {
      super.close();
      try {
        released.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void closeServerSocket(int port) {
    ServerSocket server;
    synchronized (serverSockets) {
      server = (ServerSocket) serverSockets.remove(new Integer(port));
    }
    close(server);
  }

  /** The service stopped: what it left registered is dropped, the sockets it left open closed. */
  void stopped() {
    state = 6;
    synchronized (this) {
      messageListener = null;
      serviceListener = null;
      applicationProcessor = null;
      communicationProcessor = null;
      containerListener = null;
      containerNames = null;
      managementInterface = null;
    }
    Object[] open;
    synchronized (serverSockets) {
      open = serverSockets.values().toArray();
      serverSockets.clear();
    }
    for (int i = 0; i < open.length; i++) {
      close((ServerSocket) open[i]);
    }
    synchronized (connections) {
      open = connections.values().toArray();
    }
    for (int i = 0; i < open.length; i++) {
      ((HostConnection) open[i]).closeConnection();
    }
  }

  private static void close(ServerSocket server) {
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }

  // Loadbalance (dispatcher): round robin over the destination's nodes running the service

  public synchronized int registerConsumer(String name, ApplicationDestination destination, String service) {
    consumers.put(new Integer(++lastConsumer), destination.getClusterIds());
    return lastConsumer;
  }

  public synchronized int getLessBusyElement(int consumerId) {
    int[] ids = (int[]) consumers.get(new Integer(consumerId));
    for (int i = 0; ids != null && i < ids.length; i++) {
      int clusterId = ids[nextElement++ % ids.length];
      HostNode node = host.getNode(clusterId);
      if (node != null && node.applicationProcessor != null) {
        return clusterId;
      }
    }
    return 0;
  }

  public synchronized void unregisterConsumer(int consumerId) {
    consumers.remove(new Integer(consumerId));
  }

  // ObjectRegistry

  public Object getServiceInterface(String name) {
    return "jmx".equals(name) ? jmx : host.services.get(name);
  }

  public Object getProvidedInterface(String name) {
    return getServiceInterface(name);
  }

  // ThreadSystem

  public void startThread(Runnable task, boolean system) {
    // The system flag is ignored here, and the instantly flag below as well: every task goes to
    // the host's one shared pool, whereas the engine's thread system keeps system and application
    // threads apart.
    host.threads.execute(task);
  }

  public void startThread(Runnable task, boolean system, boolean instantly) {
    host.threads.execute(task);
  }

  public ThreadContext getThreadContext() {
    return (ThreadContext) THREAD_CONTEXT.get();
  }

  // PoolContext: plain arrays, the garbage collector takes them back

  public byte[] get(int size) {
    return new byte[size];
  }

  public void release(byte[] array) {
  }

  // LockingContext, AdministrativeLocking: the host's lock table, owned by this node

  public ServerInternalLocking createServerInternalLocking(String name, String description) {
    return new ServerInternalLocking() {
      // The lock mode is ignored in this stub: the host's lock table is given only the node and
      // the name/argument key, so shared and exclusive requests are handled alike, unlike the
      // engine's enqueue locking, which honors the mode.
      public void lock(String name, String argument, char mode) throws LockException {
        host.lock(HostNode.this, name + "/" + argument);
      }

      public void unlock(String name, String argument, char mode) {
        host.unlock(HostNode.this, name + "/" + argument);
      }
    };
  }

  public long getUniqueIncreasingNumber() {
    return host.nextNumber();
  }

  // CoreMonitor

  public String getManagerRuntimeProperty(String manager, String property) {
    if ("___MS_PROP_GET_HARDWARE_ID".equals(property)) {
      return host.address.getHostAddress();
    }
    return "___MS_PROP_GET_SYSTEM_ID".equals(property) ? "JMS" : null;
  }

  // ServiceState

  public Properties getProperties() {
    return properties;
  }

  public synchronized void registerServiceEventListener(ServiceEventListener listener) throws ListenerAlreadyRegisteredException {
    if (serviceListener != null) {
      throw new ListenerAlreadyRegisteredException("Service event listener already registered on node " + id);
    }
    serviceListener = listener;
  }

  public void unregisterServiceEventListener() {
    serviceListener = null;
  }

  /** The listener hears at once of the named interfaces offered before. */
  public void registerContainerEventListener(int mask, Set names, ContainerEventListener listener) {
    HashMap available;
    synchronized (this) {
      containerListener = listener;
      containerNames = names;
      available = new HashMap(offered);
    }
    for (Iterator i = available.keySet().iterator(); i.hasNext();) {
      String name = (String) i.next();
      if (names.contains(name)) {
        listener.interfaceAvailable(name, available.get(name));
      }
    }
  }

  public synchronized void unregisterContainerEventListener() {
    containerListener = null;
    containerNames = null;
  }

  void offer(String name, Object implementation) {
    ContainerEventListener listener;
    synchronized (this) {
      offered.put(name, implementation);
      listener = containerNames != null && containerNames.contains(name) ? containerListener : null;
    }
    if (listener != null) {
      listener.interfaceAvailable(name, implementation);
    }
  }

  public synchronized void registerManagementInterface(ManagementInterface managementInterface) {
    this.managementInterface = managementInterface;
  }

  public synchronized void unregisterManagementInterface() {
    managementInterface = null;
  }

  /** What the service registered, as the host's administration tool reads it; null if none. */
  public synchronized ManagementInterface getManagementInterface() {
    return managementInterface;
  }

  /** No cluster event listener is registered through this host. */
  public void unregisterClusterEventListener() {
  }

  public HostShell getShell() {
    return shell;
  }

  public String toString() {
    return getName();
  }
}
