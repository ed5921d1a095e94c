/*
 * Runs the JMS provider service inside the engine. start gathers engine contexts, takes a
 * cluster-wide lock, seeds the default configuration, starts a JMSServerContainer and registers
 * this object for dispatcher requests, cluster messages and service events; stop undoes this and
 * releases the lock. Bytes arriving from the dispatcher or from other cluster nodes go to the
 * container's dispatchRequest together with the sender's ClusterElement. Lock ownership is shared
 * state: acquireGlobalLock and releaseGlobalLock toggle lockOwner and record the owner node id in
 * the JMSServiceMBean, and serviceStopped retries the lock when the owning node leaves. A separate
 * boot lock makes nodes create the default instance, destinations and connection factories one at
 * a time.
 */
package com.sap.jms.server;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.event.ServiceEventListener;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.cluster.session.ApplicationSessionContext;
import com.sap.engine.frame.cluster.session.ApplicationSessionProcessor;
import com.sap.engine.frame.cluster.session.CommunicationConnection;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.state.ServiceState;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.ConnectionFactoryMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.configuration.impl.JMSRemoteSecurity;
import com.sap.jms.gui.JMSManagementInterfaceImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSResourceAccessor;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.PacketFactoryImpl;
import com.sap.jms.server.service.impl.PersistencyServiceImpl;
import com.sap.jms.server.service.impl.SecurityServiceImpl;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * The main class of the Service. 
 * It is attached to the Service startup/shudown. It also is a listener of all 
 * requests coming from lookups of client connection factories. It also listens for changes
 * in the Service topology (stop/start of other JMS Services).  
 *
 */

public class JMSServerFrame implements ApplicationServiceFrame,
		ApplicationSessionProcessor, MessageListener, ServiceEventListener,
		JMSConstants {

	/* CONSTANT VALUES */
	public static final String[] FACTORY_NAMES = { 
			"QueueConnectionFactory",
			"TopicConnectionFactory", 
			"XAQueueConnectionFactory",
			"XATopicConnectionFactory" };

	/**
	 * Parallel to FACTORY_NAMES: the byte at each index is the type passed to
	 * createConnectionFactory for the name at the same index, so both arrays must keep the same
	 * length and order.
	 */
	public static final byte[] FACTORY_TYPES = { 3, 2, 5, 4 };

	/**
	 * bootstrapConfiguration creates this queue, the next one and the two topics below only when
	 * the "default" server instance does not exist yet.
	 */
	public static final String DEFAULT_QUEUE_NAME_1 = "sapDemoQueue";

	public static final String DEFAULT_QUEUE_NAME_2 = "sapDemoQueue2";

	public static final String DEFAULT_TOPIC_NAME_1 = "sapDemoTopic";

	public static final String DEFAULT_TOPIC_NAME_2 = "sapDemoTopic2";

	/* STATIC VALUES */
	public static boolean POOL_USED = false;

	protected CommunicationConnection m_dispatcher_connection;

	/**
	 *  The connection used to communicate with other JMSServerContainers
	 *  that are part of the current JMS service 
	 */
	protected MessageContext m_cluster_connection;

	/**
	 * Used to get information about the current and available cluster participants 
	 */
	protected ClusterMonitor m_cluster_monitor;

	/* VALUES INITIATED ON STARTUP */
	protected ApplicationSessionContext m_session_context;

	/**
	 * Set first in start and returned by getEnvironment, so every path that casts getEnvironment()
	 * to ServiceContext depends on start having run.
	 */
	protected ApplicationServiceContext m_service_context;

	/* The main class that process every Server Instance, Connection Factory,
	 * Destination, Connection to the server, etc. 
	 **/
	protected JMSServerContainer m_server_container;

	/**
	 * Looked up in start under the "timeout" service name.
	 */
	protected TimeoutManager m_timeout_service = null;

	/**
	 * Used for processing requests to the service
	 */
	protected ThreadSystem m_thread_system;

	/**
	 * Used to access the PoolService
	 */
	protected PoolContext m_pool_context;

	/**
	 * Built in start from m_memory_allocator and POOL_USED, passed to
	 * PersistencyServiceImpl.initialize, and set to null in stop.
	 */
	protected PacketFactory m_packet_factory;

	/**
	 * Looked up in start under the "jmx" name and passed to every getJMSServiceInfo call, so it
	 * must be set before getServiceMBean runs.
	 */
	protected MBeanServer m_MBeanServer;

	/** Implementations of the memory allocator for byte arrays */
	protected MemoryAllocatorImpl m_memory_allocator;

	/**
	 * Stays null when no participant of type 1 is found; serviceStarted rebuilds it only while it
	 * is null.
	 */
	protected JMSRemoteSecurity remote_security;

	/**
	 * Cluster id of the participant remote_security was built from; serviceStopped compares each
	 * departing node against it, and 0 means none was chosen.
	 */
	private int m_security_dispatcher_id;

	/**
	 * Created near the end of start and set to null in stop; registerRemoteSecurity and
	 * serviceStopped check it for null because cluster events can arrive before it exists or after
	 * stop.
	 */
	private JMSManagementInterfaceImpl management_interface;

	/**
	 * Registered with the service state for the "security" and "shell" targets in start; stop
	 * unregisters its listeners and drops it.
	 */
	protected ContainerEventListenerImpl m_container_listener;

	/**
	 * Handle for the "$service.jms_provider" lock, set by acquireGlobalLock and set to null by
	 * releaseGlobalLock only after a successful unlock.
	 */
	private ServerInternalLocking lock = null;

	/**
	 * Set only when bootstrapConfiguration created the default instance on this node; start then
	 * runs the security bootstrap for that instance.
	 */
	private boolean bootstrapFlag = false;

	/**
	 * flag indicating that this JMS Service instance acquired the global service LOCK
	 */
	private boolean lockOwner = false;

	/**
	 * the ClusterID of the JMS Service instance that has the global LOCK
	 */
	private int m_lock_owner_id;

	/**
	 * the ClusterID of the current JMS Service
	 */
	protected int m_cluster_node_id;

	/**
	 * Held around acquireGlobalLock in start and around the reacquire loop in serviceStopped, so
	 * these two paths never run lock acquisition at the same time on this node.
	 */
	private Object m_lockowner_lock = new Object();

	/**
	 * used to get/set informations from/to the administration layer
	 */
	protected JMSServiceMBean m_service_info = null;

	/**
	 * Implementation of the memory allocator
	 */
	protected class MemoryAllocatorImpl implements
			com.sap.jms.protocol.PacketFactory.MemoryAllocator {

		/**
		 * Draws from the pool context that start stores, so the allocator must not be used before
		 * start has set m_pool_context.
		 */
		public byte[] malloc(int size) {
			return m_pool_context.get(size);
		}

		/**
		 * Returns the array to the same pool context; arrays freed here should come from malloc.
		 */
		public void free(byte[] memory) {
			m_pool_context.release(memory);
		}
	}

	/**
	 * Order matters: contexts and the MBean server are read first because getServiceMBean and the
	 * global lock need them, the boot-locked bootstrap finishes before JMSServerContainer is
	 * built, and listeners are registered only after the container exists because callbacks such
	 * as serviceStarted call into it.
	 */
	public void start(ApplicationServiceContext service_context)
			throws ServiceException {
		// Sets up the shared log and trace resources before any TRACER call below.
		JMSResourceAccessor.init(LOGGER, TRACER);
		m_memory_allocator = new MemoryAllocatorImpl();
		m_service_context = service_context;
		/* get the thread system */
		m_thread_system = m_service_context.getCoreContext().getThreadSystem();
		m_pool_context = m_service_context.getCoreContext().getPoolContext();
		// POOL_USED becomes true for any pool context class other than the one named here; the
		// field is static, so every instance in the JVM shares it.
		POOL_USED = !m_pool_context.getClass().getName().equals(
				"com.sap.engine.core.pool.impl1.PoolManagerImpl");
		TRACER
				.infoT("JMS Provider: MemoryPool is used: " + POOL_USED);
		m_cluster_monitor = m_service_context.getClusterContext()
				.getClusterMonitor();
		m_session_context = m_service_context.getClusterContext()
				.getApplicationSessionContext();
		m_dispatcher_connection = m_session_context.getConnection();
		TRACER.infoT("Connection to the JMS dispatcher initialized");

		m_cluster_connection = m_service_context
				.getClusterContext().getMessageContext();
		// This node's own cluster id; acquireGlobalLock writes it into the MBean as lock owner,
		// and the container receives it as well.
		m_cluster_node_id = m_service_context
				.getClusterContext().getClusterMonitor()
				.getCurrentParticipant().getClusterId();
		ServiceState state = ((ServiceContext) m_service_context)
				.getServiceState();

		ServiceContainerContext container_context = service_context
				.getContainerContext();

		m_MBeanServer = (MBeanServer) container_context
				.getObjectRegistry().getServiceInterface("jmx");

		m_timeout_service = (TimeoutManager) service_context
				.getContainerContext().getObjectRegistry()
				.getServiceInterface("timeout");

		// Must exist before PersistencyServiceImpl.initialize, which receives it a few lines
		// below.
		m_packet_factory = new PacketFactoryImpl(m_memory_allocator, POOL_USED);

		try {

			SecurityServiceImpl.init(getEnvironment());

			// The MBean must be loaded before acquireGlobalLock, which writes the owner id into
			// it.
			m_service_info = getServiceMBean(state);
			// Acquisition does not fail start: when lock throws LockException, lockOwner stays
			// false, m_lock_owner_id is read from the MBean, and this node continues as a
			// non-owner.
			synchronized (m_lockowner_lock) {
				acquireGlobalLock();
			}

			// A failed persistence initialization is only traced; start carries on.
			if (!PersistencyServiceImpl.initialize(m_packet_factory)) {
				TRACER.errorT("JMS Provider: Couldn't initialize PersitencyServiceImpl");
			}

			try {
				// When the boot lock is taken, this node runs bootstrapConfiguration and the
				// finally block frees the lock even if bootstrap throws. When lock throws
				// LockException, checkIfInstanceIsAvailabe polls until the boot lock is free and a
				// server instance name appears.
				ServerInternalLocking worker_lock = ((ServiceContext) getEnvironment())
						.getCoreContext().getLockingContext()
						.createServerInternalLocking(
								"$service.jms_provider.boot",
								"Global synchronization for bootstrapping JMS");
				worker_lock.lock("$service.jms_provider.boot", "", 'X');
				try {
					bootstrapConfiguration(m_service_context);
				} finally {
					worker_lock.unlock("$service.jms_provider.boot", "", 'X');
				}
			} catch(LockException e) {
				checkIfInstanceIsAvailabe();
			}

			// From here on m_server_container is non-null, which decides both whether the catch
			// block below releases the lock and whether stop does any work.
			m_server_container = new JMSServerContainer(
					this, m_cluster_node_id, m_service_info);
			m_server_container.start();

			try {
				// A ListenerAlreadyRegisteredException from either registration aborts start as a
				// ServiceException.
				m_cluster_connection.registerListener(this);
				((ServiceContext) m_service_context).getServiceState()
						.registerServiceEventListener(this);
			} catch (ListenerAlreadyRegisteredException lare) {
				TRACER.warningT("Service will not start, there are already registered listeners");
				throw new ServiceException(lare);
			}

			// Each node already running the service is announced to the container here;
			// serviceStarted handles nodes that join later.
			ClusterElement[] cluster_elements = m_cluster_monitor
					.getServiceNodes();
			for (int i = 0; i < cluster_elements.length; i++) {
				m_server_container.onServiceJoin(cluster_elements[i]);
			}
			TRACER.infoT("JMSServerContainer started.");

			try {
				// After this registration, dispatcher traffic reaches request.
				m_session_context.registerProcessor(this);
			} catch (ListenerAlreadyRegisteredException lare) {
				throw new ServiceException(lare);
			}
			TRACER.infoT("Done registering in start method ...");

			// The mask value is passed through unchanged to registerContainerEventListener,
			// together with the two-element target set.
			int eventTypeMask = 192;
			Set target = new HashSet(2);
			target.add("security");
			target.add("shell");
			m_container_listener = new ContainerEventListenerImpl(this);
			((ServiceContext) m_service_context).getServiceState()
					.registerContainerEventListener(eventTypeMask, target,
							m_container_listener);
			// Runs only when this start created the default instance; the loop visits every
			// instance and bootstraps security for each one whose name equals "default", ignoring
			// case.
			if (bootstrapFlag) {
				RootIterator iter = m_server_container.m_server_instances
						.elementsIterator();
				while (!iter.isAtEnd()) {
					JMSServerInstance instance = (JMSServerInstance) iter.next();
					if(instance.getInstanceName().equalsIgnoreCase("default")) {
						m_container_listener.initSecurityBootstrap(instance);
					}
				}
			}

			// The interface is created before registerRemoteSecurity, so that method also hands it
			// the new remote security; the setter that follows covers the case where none was
			// built.
			management_interface = new JMSManagementInterfaceImpl();

			registerRemoteSecurity(m_cluster_monitor);
			management_interface.setJMSRemoteSecurity(remote_security);
			management_interface.setJMSServerContainer(m_server_container);
			// The interface receives a JMSServiceMBean from its own getJMSServiceInfo call, made
			// with the same arguments getServiceMBean used.
			management_interface.setJMSServiceMBean(ConfigurationRepositoryFactory
					.getJMSServiceInfo(
							((ServiceContext) getEnvironment()).getCoreContext()
									.getConfigurationHandlerFactory(), state
									.getProperties(), m_MBeanServer));
			management_interface.setClusterNodeId(m_cluster_monitor
					.getCurrentParticipant().getClusterId());
			// Snapshot of lock ownership at start; serviceStopped updates it later.
			management_interface.setLockOwner(isLockOwner());
			((ServiceContext) m_service_context).getServiceState()
					.registerManagementInterface(management_interface);

			return;
		} catch (Exception ex) {
			// Without a container, stop returns at once, so the global lock is released here.
			if (m_server_container == null) {
				try {
					releaseGlobalLock();
				} catch (JMSException e) {
					TRACER.errorT(e.getMessage());
				}
			}
			throw new ServiceException(ex);
		}
	}

	/**
	 * Picks the first participant whose type is 1 and builds JMSRemoteSecurity from its cluster id
	 * and host address. For example, with participants of types 2, 1, 1, the second one is used.
	 * If the constructor throws JMSException, the previous remote_security and dispatcher id stay
	 * as they were; if no participant matches, both are cleared to null and 0.
	 */
	private synchronized void registerRemoteSecurity(ClusterMonitor clusterMonitor) {
		ClusterElement dispatcher = null;
		ClusterElement[] participants = clusterMonitor.getParticipants();
		for (int i = 0; i < participants.length; i++) {
			if (participants[i].getType() == 1) {
				dispatcher = participants[i];
				break;
			}
		}
		if (dispatcher != null) {
			try {
				int dispatcherClusterId = dispatcher.getClusterId();
				TRACER.infoT("Dispatcher ID used for the remote security "
						+ dispatcherClusterId);
				String dispatcherHostAddress = dispatcher.getAddress()
						.getHostAddress();
				ConfigurationHandlerFactory configurationHandlerFactory = ((ServiceContext) m_service_context)
						.getCoreContext().getConfigurationHandlerFactory();
				remote_security = new JMSRemoteSecurity(
						configurationHandlerFactory, dispatcherClusterId,
						dispatcherHostAddress);
				m_security_dispatcher_id = dispatcher.getClusterId();
				if (management_interface != null) {
					management_interface.setJMSRemoteSecurity(remote_security);
				}
			} catch (JMSException je) {
				TRACER
						.warningT("Exception while trying to create JMSRemoteSecurity");
				TRACER.catching(je);
			}
		} else {
			remote_security = null;
			m_security_dispatcher_id = 0;
			TRACER.infoT("No available dispatcher can be used for the remote security");
		}
		return;
	}

	/**
	 * Obtain the current lock owner cluster id from the JMSServiceMBean
	 * @throws JMSException
	 */
	public int getLockOwnerClsuterID() throws JMSException {
		// Reads the owner id stored in the MBean, which can differ from m_lock_owner_id until the
		// next update of that field.
		return m_service_info.getLockOwnerClusterId();
	}

	/**
	 * Create/gets the JMSServiceMBean
	 * @throws JMSException
	 */
	private JMSServiceMBean getServiceMBean(ServiceState state) throws JMSException {
		// Builds the service MBean from the service state's properties through the configuration
		// handler factory and the MBean server.
		JMSServiceMBean service_info = ConfigurationRepositoryFactory
				.getJMSServiceInfo(((ServiceContext) m_service_context)
						.getCoreContext()
						.getConfigurationHandlerFactory(), state
						.getProperties(), m_MBeanServer);
		return service_info;
	}

	/**
	 * Returns at once if start never built the container. A failure to release the lock is only
	 * logged, and shutdown continues.
	 */
	public void stop() {
		if (m_server_container == null) {
			return;
		}

		TRACER.infoT("Shutting down JMS Server Container...");

		try {
			releaseGlobalLock();
		} catch (JMSException e) {
			TRACER.errorT(e.getMessage());
		}

		m_service_context.getClusterContext().getApplicationSessionContext()
				.unregisterProcessor();
		((ServiceContext) m_service_context).getServiceState()
				.unregisterContainerEventListener();
		((ServiceContext) m_service_context).getServiceState()
				.unregisterServiceEventListener();
		((ServiceContext) m_service_context).getServiceState()
				.unregisterClusterEventListener();
		((ServiceContext) m_service_context).getServiceState()
				.unregisterManagementInterface();
		management_interface = null;

		m_session_context.unregisterProcessor();
		try {
			// If the container's stop throws JMSException, the fields cleared in this block keep
			// their values and the listener is not unregistered; shutdown still goes on to close
			// persistence.
			m_server_container.stop();
			m_server_container = null;
			m_container_listener.unregisterListeners();
			m_container_listener = null;
			m_packet_factory = null;
			m_memory_allocator = null;
			TRACER.infoT("JMSService is stopped.");
		} catch (JMSException e) {
			TRACER.errorT(e.getMessage());
		}

		// Persistence is closed only after the container has stopped.
		PersistencyServiceImpl.close();

		m_cluster_connection.unregisterListener();
		TRACER
				.infoT("Notifying other servers by unregistering ...done");
		try {
			// The MBean is unregistered and dropped last, so getLockOwnerClsuterID cannot be used
			// after stop.
			m_service_info.unregister();
		} catch (JMSException e) {
			TRACER.errorT(e.getMessage());
		}
		m_service_info = null;
			TRACER.infoT("Shutting down JMS Server Container...done");
			return;
	}

	/**
	 * Does nothing when this node does not hold the lock. The finally block clears lockOwner even
	 * when unlock throws, so a later acquireGlobalLock tries again; the lock field is set to null
	 * only after a successful unlock.
	 */
	protected void releaseGlobalLock() throws JMSException {
		if (lockOwner) {
			try {
				lock.unlock("$service.jms_provider", "", 'X');
				lock = null;
				TRACER.infoT("Lock $service.jms_provider"
								+ " released by Node "
								+ m_cluster_node_id);
			} catch (TechnicalLockException e) {
				TRACER.warningT("Node "
						+ m_cluster_node_id
						+ " failed to release Lock "
						+ "$service.jms_provider");
				throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
			} finally {
				lockOwner = false;
			}
		}
	}

	/**
	 * Builds a new service MBean from the given properties and hands it to the container. Failures
	 * are only logged, and the method returns false on every path.
	 */
	public boolean changeProperties(Properties properties)
			throws IllegalArgumentException {
		try {
			m_server_container
					.setJMSServiceInfo(ConfigurationRepositoryFactory
							.getJMSServiceInfo(((ServiceContext) getEnvironment())
									.getCoreContext()
									.getConfigurationHandlerFactory(),
									properties, m_MBeanServer));
			TRACER.infoT("JMS Provider: Properties of the service are changed.");
		} catch (JMSException e) {
			TRACER
					.errorT("JMS Provider: Problem occured when setting up the changed properties. "
							+ e.toString());
		}
		return false;
	}

	/**
	 * Requests from an unknown dispatcher id are dropped silently. The last dispatchRequest
	 * argument is false here and in receive, and true only in receiveWait, whose caller gets the
	 * returned MessageAnswer.
	 */
	public void request(int dispatcher_id, int connection_id, byte[] request,
			int offset, int length) {
		ClusterElement ce = m_cluster_monitor.getParticipant(dispatcher_id);
		if (ce == null) {
			return;
		}
		m_server_container.dispatchRequest(ce, connection_id, request, offset,
				length, false);
	}

	public void receive(int cluster_node_id, int originator_id, byte[] request,
			int offset, int length) {
		ClusterElement ce = m_cluster_monitor
				.getParticipant(cluster_node_id);
		if (ce == null) {
			return;
		}
		// only packets with a non-negative first byte are dispatched
		if(request[offset]>=0) {
			m_server_container.dispatchRequest(ce, originator_id, request,
					offset, length, false);
		}
	}

	/**
	 * Returns null when the sending node is not a known participant.
	 */
	public MessageAnswer receiveWait(int cluster_node_id, int originator_id,
			byte[] request, int offset, int length) {
		ClusterElement ce = m_cluster_monitor.getParticipant(cluster_node_id);
		if (ce == null) {
			return null;
		}
		return m_server_container.dispatchRequest(ce, originator_id, request,
				offset, length, true);
	}

	/**
	 * The body is empty, so part requests are not handled by this object.
	 */
	public void getRequestPart(int communicationContainerId,
			int connectionId) {
	}

	public ApplicationServiceContext getEnvironment() {
		return m_service_context;
	}

	/**
	 * Builds the remote security again only while none exists and the joining node has type 1, and
	 * then always announces the node to the container.
	 */
	public void serviceStarted(ClusterElement cluster_element) {
		if (remote_security == null) {
			if (cluster_element.getType() == 1) {
				registerRemoteSecurity(m_cluster_monitor);
			}
		}
		m_server_container.onServiceJoin(cluster_element);
	}

	/**
	 * When the node backing the remote security leaves, registerRemoteSecurity picks another
	 * type-1 participant, or clears the security if none remains.
	 */
	public void serviceStopped(ClusterElement cluster_element) {
		if (cluster_element.getClusterId() == m_security_dispatcher_id) {
			TRACER
					.infoT("JMS Provider: dispatcher has fallen, new remote security will be computed ");
			registerRemoteSecurity(m_cluster_monitor);
		}
		// wasLockOwner is computed before the reacquire loop overwrites m_lock_owner_id, so the
		// container learns whether the departed node held the lock.
		boolean wasLockOwner = false;
		TRACER
				.infoT(
						"JMS Provider: serviceStopped on cluster_element {0}, lock owner is {1}: ",
						new Object[] {
								new Integer(cluster_element.getClusterId()),
								new Integer(m_lock_owner_id) });
		if (m_lock_owner_id == cluster_element.getClusterId()) {
			wasLockOwner = true;
		}
		synchronized (m_lockowner_lock) {
			acquireLockIfWasLockOwnerOrLockExpired(cluster_element);
		}
		m_server_container.onServiceLoss(cluster_element, wasLockOwner);
		if(management_interface!=null) {
			management_interface.setLockOwner(isLockOwner());
		}
	}

	/**
	 * Each pass reads the owner id from the MBean again. If it still names the departed node, this
	 * node tries the lock and records itself as owner on success; if it names another node, that
	 * id is recorded and the loop ends. There are at most max_attempts + 2 = 1202 passes with a
	 * 100 ms wait after each failed one, about 120 seconds. The last pass logs an error and gives
	 * up. A JMSException ends the loop with a warning, and interrupts during a wait are ignored.
	 */
	private void acquireLockIfWasLockOwnerOrLockExpired(ClusterElement cluster_element) {
		int interval = 100; // ms
		int max_attempts = 1200;
		int lockOwnerClusterID;
		Object tmp_lock = new Object();
		try {
			for (int i = 0; i <= (max_attempts + 1); i++) {
				lockOwnerClusterID = m_service_info.getLockOwnerClusterId();
				if (cluster_element.getClusterId() == lockOwnerClusterID) {
					if (acquireGlobalLock()) {
						m_lock_owner_id = m_service_info
								.getLockOwnerClusterId();
						break;
					} else {
						if (i==(max_attempts+1)) {
							TRACER
									.errorT("JMS Provider: Unable to take the global lock after the lockowner died. If the JMS is not working please RESTART THE CLUSTER!!!");
							break;
						}
						synchronized (tmp_lock) {
							try {
								tmp_lock.wait(interval);
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					m_lock_owner_id = m_service_info
							.getLockOwnerClusterId();
					break;
				}
			}
		} catch (JMSException ex) {
			LOGGER
					.warningT(
							TRACER,
							"JMS_EXCEPTION",
							"JMS Provider: Couldn't get the ServiceMBean or the lockOwner from the Bean: "
									+ ex.getMessage());
		}

	}

	/* Getters and Setters */

	public ThreadSystem getThreadSystem() {
		return m_thread_system;
	}

	// ------------------------- Configuration/persistence layer : Begin ---------------------------

	private void bootstrapConfiguration(ApplicationServiceContext service_context)
			throws JMSException,  TechnicalLockException, LockException {

		// Any exception while reading the default instance counts as absent. In that case the
		// instance is created, gets security resources, and its two queues and two topics are
		// pinned to this node as both cluster node and current node, marked not initialized, and
		// applied.
		String[] QUEUES = { DEFAULT_QUEUE_NAME_1, DEFAULT_QUEUE_NAME_2 };
		String[] TOPICS = { DEFAULT_TOPIC_NAME_1, DEFAULT_TOPIC_NAME_2 };

		JMSServerInstanceMBean instance_info = null;
		try {
			instance_info = m_service_info.getServerInstance("default");
		} catch (Exception e) {
			instance_info = null;
		}
		if (instance_info == null) {
			instance_info = m_service_info.createServerInstance("default", true,
					"ds://SAP/JMS_DS",
					10000000L);

			SecurityServiceImpl.createSecurityResourcesForInstance(instance_info);

			// create default queues and topics
			int clusterId = service_context
					.getClusterContext().getClusterMonitor()
					.getCurrentParticipant().getClusterId();

			for (int i = 0; i < QUEUES.length; i++) {
				QueueMBean queue = instance_info.createQueue(QUEUES[i], false);
				queue.setClusterNodeID(clusterId);
				queue.setCurrentNodeID(clusterId);
				queue.setInitialized(false);
				queue.applyChanges(true);
			}

			for (int i = 0; i < TOPICS.length; i++) {
				TopicMBean topic = instance_info.createTopic(TOPICS[i], false);
				topic.setClusterNodeID(clusterId);
				topic.setCurrentNodeID(clusterId);
				topic.setInitialized(false);
				topic.applyChanges(true);
			}
			bootstrapFlag = true;
		}

		// create default Factories if not there
		SecurityContext security_context = null;
		ConnectionFactoryMBean factory;
		// Only missing factories are created, with the type at the same index and the admin user.
		// The security context is looked up once at most; for example, if only
		// XATopicConnectionFactory is missing, there is exactly one lookup.
		for (int i = 0; i < FACTORY_NAMES.length; i++) {
			try {
				factory = instance_info.getConnectionFactory(FACTORY_NAMES[i]);
			} catch (Exception e) {
				factory = null;
			}
			if (factory == null) {
				if (security_context == null)
					security_context = (SecurityContext) m_service_context
						.getContainerContext().getObjectRegistry()
						.getServiceInterface("security");
				factory = instance_info.createConnectionFactory(
					FACTORY_NAMES[i], FACTORY_TYPES[i],
					JMSServerInstance.getAdminUser(security_context));
			}
		}
	}

	protected boolean isLockOwner() {
		return lockOwner;
	}

	/**
	 * Returns whether this node holds the lock after the attempt. A LockException means another
	 * node holds it, so only the owner id is read from the MBean. A TechnicalLockException becomes
	 * a JMSServerException. The owner id is written and applied before lockOwner is set.
	 */
	protected boolean acquireGlobalLock() throws JMSException {
		if (!lockOwner) {
			try {
				try {
					lock = ((ServiceContext) getEnvironment()).getCoreContext()
							.getLockingContext().createServerInternalLocking(
									"$service.jms_provider",
									"Global synchronization for bootstrapping JMS");
					lock.lock("$service.jms_provider", "", 'X');
					m_service_info.setLockOwnerClusterId(m_cluster_node_id);
					m_service_info.applyChanges();
					lockOwner = true;
					m_lock_owner_id = m_cluster_node_id;
					TRACER.infoT("New owner of Lock "
							+ "$service.jms_provider" + " is Node "
							+ m_cluster_node_id);
				} catch (LockException lex) {
					LOGGER.warningT(TRACER, "LOCK_EXCEPTION",
							"Couldn't acquire Lock $service.jms_provider. Some other service already taking over. But it also could be a dangling LOCK! If the JMS is not working please restart the CLUSTER!!!");
					m_lock_owner_id = m_service_info
					.getLockOwnerClusterId();
				}
			} catch (TechnicalLockException e) {
				throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
			}
		}
		return lockOwner;
	}
	
	/**
	 * Each pass takes the boot lock and releases it at once; this succeeds only when no node is
	 * bootstrapping. The pass then checks for server instance names. There are at most 1202 passes
	 * with 100 ms waits, about 120 seconds; if the boot lock is still held on the final pass, an
	 * INTERNAL JMSServerException is thrown.
	 */
	private void checkIfInstanceIsAvailabe() throws JMSException {
		int interval = 100; // ms
		int max_attempts = 1200;
		Object tmp_lock = new Object();
		for (int i = 0; i <= (max_attempts + 1); i++) {
			boolean shouldWait = false;
			try {
				ServerInternalLocking bootstrap_lock = ((ServiceContext) getEnvironment())
                        .getCoreContext().getLockingContext()
                        .createServerInternalLocking(
                                "$service.jms_provider.boot",
                                "Global synchronization for bootstrapping JMS");
                bootstrap_lock.lock("$service.jms_provider.boot", "", 'X');
                bootstrap_lock.unlock("$service.jms_provider.boot", "", 'X');
                String[] names = m_service_info.getServerInstanceNames();
				// Only an empty, non-null array keeps the loop going: for example, zero names
				// after the lock was freed leads to another wait and another pass.
				if (names == null || names.length > 0) {
					break;
				}
				shouldWait = true;
			} catch(LockException e) {
				if (i==(max_attempts+1)) {
					throw new JMSServerException(JMSExceptionEnum.INTERNAL);
				}
				shouldWait = true;
			} catch(Exception ex) {
				// Any exception other than LockException is logged and ends polling without an
				// error to the caller.
				LOGGER.warningT(TRACER, "checkIfInstanceIsAvailabe", "Exception was thrown "+ex.getMessage());
				break;
			}
			if (shouldWait) {
				synchronized (tmp_lock) {
					try {
						tmp_lock.wait(interval);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
