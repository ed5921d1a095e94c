/*
 * Hosts the named JMS server instances of one cluster node and routes packets between them,
 * dispatchers, other server nodes and embedded clients. start registers for configuration
 * notifications, publishes this container through static accessors, creates a cluster-wide
 * DB-delete lock and starts every configured instance. stop removes the listener, stops every
 * instance, clears the registries, force-releases the lock and clears the static references.
 * Incoming traffic enters through createConnection or a dispatchRequest overload, which finds or
 * creates a ConnectionContext in the shared ConnectionRegistry and hands the packet to the owning
 * instance's routing container. Outgoing traffic leaves through sendToDispatcher or the
 * sendToRemote* methods, where a negative connection id targets a remote session container and a
 * positive one a destination container; when JMSServerFrame.POOL_USED is set, packet buffers are
 * cleared or returned to the PacketFactory pool after each send or failure.
 */
package com.sap.jms.server;

import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.lib.util.ConcurrentHashMapObjectObject;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.configuration.impl.ConfigurationObjectChanged;
import com.sap.jms.configuration.impl.ConfigurationObjectCreated;
import com.sap.jms.configuration.impl.ConfigurationObjectDeleted;
import com.sap.jms.configuration.jmx.JMSMBeanProxy;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.ConnectionCreateRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.impl.ConnectionContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerCommunicationException;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.impl.SecurityServiceImpl;
import com.sap.jms.util.JNDIHelper;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * Cluster element types are compared as raw codes throughout: 1 for a dispatcher and 2 for a
 * server node, as the comment in dispatchRequest states.
 */
public class JMSServerContainer implements RemoteServerContainer, NotificationListener, JMSConstants	{

	//JMS Service MBean
	JMSServiceMBean m_info = null;

	/**
	 * Supplies the packet factory, service context, dispatcher connection, cluster connection and
	 * cluster monitor used below; stop sets it to null.
	 */
	JMSServerFrame m_server_frame = null;
	
	/**
	 * Maps instance name to JMSServerInstance; startJMSServerInstance adds entries and
	 * stopJMSServerInstance removes them.
	 */
	ConcurrentHashMapObjectObject m_server_instances = new ConcurrentHashMapObjectObject();
	
	PacketFactory m_packet_factory = null;


	/**
	 * Connection contexts keyed by a cluster element id plus a connection id; stop clears it.
	 */
	protected ConnectionRegistry m_connection_registry = new ConnectionRegistry();	

	
	/**
	 * Id of this node, used as the registry key for connections reaching dispatchRequest(int,
	 * Packet) and as the target node of destination takeover.
	 */
	protected int	m_cluster_node_id;

	/**
	 * Becomes true only at the end of start, after every configured instance has been attempted;
	 * createConnection and dispatchRequest(int, Packet) reject requests while it is false.
	 */
	private boolean isStarted = false;
	
	/**
	 * Stays null if creation fails in start; acquireDBDeleteLock and releaseDBDeleteLock then
	 * return without locking.
	 */
	private ServerInternalLocking m_db_delete_lock = null;
	/**
	 * The thread on which the lock was acquired.
	 */
	private Thread db_lock_thread = null;
	
	/**
	 * Copies the frame's packet factory into the static HandlerImpl field, so all handlers share
	 * one factory and the most recently constructed container sets it.
	 */
	public JMSServerContainer(JMSServerFrame server_frame, int cluster_node_id, JMSServiceMBean info) {

		m_server_frame = server_frame;
		m_cluster_node_id = cluster_node_id;
		
		m_packet_factory = m_server_frame.m_packet_factory;
		HandlerImpl.m_packet_factory = m_packet_factory;

		this.m_info = info;
	}

	public JMSServerFrame getFrame() {
		return m_server_frame;
	}

	public JMSServerInstance getJMSServerInstance(String instance_name) {
		// Returns null for a name that has no running instance in this container.
		return (JMSServerInstance) m_server_instances.get(instance_name);
	}
	
	public void startJMSServerInstance(String instance_name) throws JMSException {
		TRACER.infoT("Starting JMS server instance \"" + instance_name + "\"...");
		// A name without configuration in the service MBean fails with
		// JMS_SERVER_INSTANCE_NOT_FOUND before anything is created.
		JMSServerInstanceMBean instance_info = m_info.getServerInstance(instance_name);
		if (instance_info == null) {
			throw new JMSServerException(JMSExceptionEnum.JMS_SERVER_INSTANCE_NOT_FOUND, new Object[]{instance_name});
		}
		startJMSServerInstance(instance_info, instance_name);
	}

	/**
	 * Creates, registers and starts an instance of the specific server instance.
	 * @param instance_info the server instance info to start
	 * @param instance_name the name of the server instance to start 
	 * @throws JMSException
	 */
	private void startJMSServerInstance(JMSServerInstanceMBean instance_info, String instance_name) throws JMSException {		
		// An existing entry is reused, so restarting an instance never puts a second object under
		// the same name.
		JMSServerInstance server_instance = getJMSServerInstance(instance_name);
		
		if (server_instance == null) {
			// create new JMS server instance from its config
			server_instance = new JMSServerInstance(this, instance_info);
			m_server_instances.put(instance_name, server_instance);
		}
		// When this node holds the frame's lock, all destinations are transferred to this node
		// before the instance starts.
		this.tryDestinationTakeover(server_instance);
		//start the just created or restarted instance
		server_instance.start();

		//deeper dependencies in loading phase
		((SecurityServiceImpl)server_instance.m_service_context.getSecurityService()).onSecurityInterfaceAvailable();
		TRACER.infoT("Starting JMS server instance \"" + instance_name + "\"...done");
	}

	private void tryDestinationTakeover(JMSServerInstance server_instance) throws JMSException{
		// Without lock ownership nothing is transferred; onServiceLoss calls this again, so a node
		// that gains the lock later takes the destinations then.
		if(m_server_frame.isLockOwner()){
			server_instance.getServiceContext().getConfigurationService().transferAllDestinationsToNode(m_cluster_node_id);
		}
	}
	
	
	public void stopJMSServerInstance(String instance_name) throws JMSException {
		TRACER.infoT("Stopping JMS server instance \"" + instance_name + "\"...");
		// Removing before stopping takes the instance out of lookups first; an unknown name does
		// nothing and traces no completion line.
		JMSServerInstance server_instance = (JMSServerInstance) m_server_instances.remove(instance_name);
		if (server_instance != null) {
			server_instance.stop();
			TRACER.infoT("Stopping JMS server instance \"" + instance_name + "\"...done");
		}
	}

	public void start() throws JMSException {
		// The listener is added before instances start, so a configuration notification during
		// startup is already handled.
		m_info.addNotificationListener(this, null, null);

		//set this as the static ServerComponentAccessor.container
		ServerComponentAccessor.container = this;

		//set thread system
		ServerComponentAccessor.threadSystem = getFrame().getThreadSystem();
		
		//set the boot identifies of the current instance
		
		ServerComponentAccessor.hardwareID = ((ServiceContext)getFrame().m_service_context).
				getCoreContext().getCoreMonitor()
				.getManagerRuntimeProperty("ClusterManager","___MS_PROP_GET_HARDWARE_ID");
		
		// Both boot identifiers are read as runtime properties of the cluster manager and stored
		// in static fields of ServerComponentAccessor.
		ServerComponentAccessor.systemID = ((ServiceContext)getFrame().m_service_context).
				getCoreContext().getCoreMonitor()
				.getManagerRuntimeProperty("ClusterManager","___MS_PROP_GET_SYSTEM_ID");
		
		// A failure here is logged but not thrown, so the container starts with no DB-delete lock.
		try {
			m_db_delete_lock = ((ServiceContext) this.m_server_frame.getEnvironment()).getCoreContext().
			getLockingContext().createServerInternalLocking("$service.db_lock_jms_provider", 
					"Global synchronization for deleting big amount of rows into the JMS tables");
		} catch (TechnicalLockException e) {			
			LOGGER.error( TRACER, "JMSServerContainer.start", 
					e.getLocalizedMessage());
			LOGGER.fatalT(TRACER, "JMS Provider: Could not get a global lock for synchronizing the concurrent DB deletes!" +
					"If left like this a dead lock into the DB could occur and could interrupt the normal work of the JMS!" +
					"Please restart the cluster!");
		}

		//set the proxy objects for the JMSServiceMBean object,
		//
		JMSMBeanProxy.setContainer(this);
		// Needs m_server_frame, so it must run before stop clears the frame.
		this.setJMXAdminSubject();
		
		// load all configured server instances
		String instance_names[] = this.m_info.getServerInstanceNames();
		// A failure in one instance only skips that instance; names whose configuration is null
		// are skipped silently.
		for (int i = 0; i < instance_names.length; i++) {

			// each instance might be problem, so trap exceptions
			try {
				JMSServerInstanceMBean instance_info = this.m_info.getServerInstance(instance_names[i]);

				if (instance_info != null) {
					this.startJMSServerInstance(instance_info, instance_names[i]);
				}
			} catch (Exception e) {
				TRACER.warningT("Problems during loading of JMS server instance \"" + instance_names[i] + "\". Loading skipped...");
				TRACER.catching(LOGGER, e);
			}
		}
		// Set even when some instances failed to load, so requests are accepted for those that did
		// start.
		isStarted=true;
	}

	public void stop() throws JMSException {
		// Cleared first so both request entry points reject new work while shutdown proceeds.
		isStarted=false;
		try{
			m_info.removeNotificationListener(this);
		}catch (ListenerNotFoundException ex){
			LOGGER.error(TRACER, "JMSServerContainer.stop",
					ex.getLocalizedMessage());
		}

		//invoke the stop() na all running instancxes and wait for the
		//iterator is at end - the instances are removed
		for (RootIterator instances = m_server_instances.keysIterator(); !instances.isAtEnd(); ) {
			// Each call stops one instance and removes its key from m_server_instances.
			stopJMSServerInstance((String)instances.next());
		}

		// The MBean is stopped only after every instance has been stopped.
		m_info.stop();
		
		
		// Clearing after the stops drops any entries left in the map, together with all registered
		// connections.
		m_server_instances.clear();
		m_connection_registry.clear();
		
		// Forced release unlocks regardless of which thread acquired the lock.
		releaseDBDeleteLock(true);
		
		//set to null the ServerComponentAccessor.container
		ServerComponentAccessor.container = null;
		//releases the references to the container and mbean
		JMSMBeanProxy.setLogService(null);
		JMSMBeanProxy.setSecuritySubject(null);
		JMSMBeanProxy.setContainer(null);
		
		// Dropping the frame ends this container's use of the cluster and dispatcher connections.
		m_server_frame = null;
	}

	// Config
	public JMSServiceMBean getJMSServiceInfo() {
		return m_info;
	}

	protected void setJMSServiceInfo(JMSServiceMBean info) {
		// Moves the listener from the old MBean to the new one; a missing listener on the old
		// MBean is logged, not thrown.
		try{
			if (this.m_info != null){				
				m_info.removeNotificationListener(this);
			}
		}catch (ListenerNotFoundException ex){
			LOGGER.error(TRACER, "JMSServerContainer.setJMSServiceInfo",
					ex.getLocalizedMessage());
		}
		
		m_info = info;
		if (this.m_info != null) {
			this.m_info.addNotificationListener(this, null, null);
			this.handleNotification(null, null);
		}
	}
	
	/**
	 * Looks up the "security" service interface, derives the admin Subject from it and hands it to
	 * JMSMBeanProxy; a JMSException from getAdminSubject propagates to the caller.
	 */
	public void setJMXAdminSubject() throws JMSException{
		SecurityContext security_context = (SecurityContext) m_server_frame.m_service_context.getContainerContext().getObjectRegistry().getServiceInterface("security");
		Subject admin = JMSServerInstance.getAdminSubject(security_context);
		JMSMBeanProxy.setSecuritySubject(admin);
	}
	
	///////////////////////////////////////////////////////////
	// Interface NotificationListener implementation
	///////////////////////////////////////////////////////////

	public void handleNotification(Notification notification, Object handback) {
		
		try {
			// For a created instance the notification message holds its name and the user data its
			// MBean; the three subcontexts are the prefix plus that name, for example "jmstopics/"
			// and "default" give "jmstopics/default".
			if (notification != null && notification instanceof ConfigurationObjectCreated) {
				String instanceName = notification.getMessage();
				//create the naming subcontexts for the current server instance
				SecurityServiceImpl.createSecurityResourcesForInstance(
						(JMSServerInstanceMBean)notification.getUserData());
				createSubcontext("jmstopics/", instanceName);
				createSubcontext("jmsqueues/", instanceName);
				createSubcontext("jmsfactory/", instanceName);
			}
			
			if (notification != null && notification instanceof ConfigurationObjectChanged) {
				// changes of a server instance are not handled
			}
			
			// For a deleted instance the JNDI subcontexts are removed even when the instance is
			// not running in this container.
			if (notification != null && notification instanceof ConfigurationObjectDeleted) {
				
				String serverInstanceName = notification.getMessage();

				//remove the object that are bound into jndi from this server instance
				removeSubcontext("jmsqueues/", serverInstanceName);
				removeSubcontext("jmstopics/", serverInstanceName);
				removeSubcontext("jmsfactory/", serverInstanceName);
				
				JMSServerInstance removed_instance = getJMSServerInstance(serverInstanceName);
				// Policy configuration is removed only when the instance is in this container's
				// map, since its security service is reached through the running instance.
				if(removed_instance != null) {
					//remove all additional policy configurations using this server instance name
					//check to make sure the server instance was started
					SecurityServiceImpl securityService = ((SecurityServiceImpl)removed_instance.
							m_service_context.getSecurityService());
					securityService.removeInstancePolicyConfig(serverInstanceName);
				}
			}
		} catch (JMSException e) {
			// Failures are logged and not rethrown, so the notification sender never sees them.
			LOGGER.error(TRACER, "JMSServerContainer.handleNotification",
					e.getLocalizedMessage());
		}
	
	}
	
	/**
	 * Returns null when the named instance is not running here or registration fails; callers turn
	 * null into a DISPATCHER_REQUEST_ERROR.
	 */
	protected ConnectionContext assignConnectionToServerInstance(ClusterElement cluster_element,
			int connection_id, ConnectionCreateRequest packet, 
			ServerClientAdapter client_adapter) {
		JMSServerInstance instance = null;
		String instance_name = null;
		ConnectionContext context = null;
		
		try {

			instance_name = packet.getJMSServerInstanceName();
			// A null or empty instance name in the request selects the instance named "default".
			if (instance_name == null || instance_name.length() == 0) {
				// fallback to default
				instance_name = "default";
			}
			instance = getJMSServerInstance(instance_name);
			if (instance != null) {
				// The registry creates and stores the context under the cluster element and
				// connection id; client_adapter is null for remote clients and set for embedded
				// ones.
				context = m_connection_registry.register(instance, cluster_element, connection_id, client_adapter );
			}
			
		} catch (JMSException e) {
			LOGGER.error(TRACER, "JMSServerContainer.assignConnectionToServerInstance", 
					e.getLocalizedMessage());
		}
		
		return context;
	}
	
	public ConnectionContext assignConnectionToServerInstance(ClusterElement cluster_element,
			int connection_id, ConnectionCreateRequest packet) {
		// Remote-client variant: no adapter is passed, so replies go out through the dispatcher
		// connection in sendToDispatcher.
		return this.assignConnectionToServerInstance(cluster_element, connection_id, packet, null);
	}

	public void createConnection(int connection_id, Packet request, 
			ServerClientAdapter client_adapter) throws JMSException {
		ConnectionContextImpl connection_context = null;
		// Fails with a plain JMSException before start has finished or after stop has begun.
		if(!isStarted){
			throw new JMSException("JMS Service is not started!");
		}
		
		// connection create request
		if (request.getPacketType() == PacketTypes.CONNECTION_CREATE_REQUEST) {
			// The connection is registered under the current cluster participant, that is, this
			// node.
			connection_context = (ConnectionContextImpl)this.assignConnectionToServerInstance(this.getFrame().getEnvironment().
					getClusterContext().getClusterMonitor().getCurrentParticipant(), 
					connection_id, (ConnectionCreateRequest)request, 
					client_adapter);
		}
		if (connection_context == null) {
			throw new JMSException("Could not assign connection context.", "DISPATCHER_REQUEST_ERROR");
		}
		
		JMSServerInstance instance = connection_context.getJMSServerInstance();
		
		// Holding the request's monitor during the hand-off makes any other thread synchronizing
		// on the same packet wait until receiveFromDispatcher returns.
		synchronized (request) {
			instance.m_routing_container.receiveFromDispatcher(connection_context, request);
		}
	}

	
	///////////////////////////////////////////////////////////
	// Request dispatching
	///////////////////////////////////////////////////////////


	protected void dispatchRequest(int connection_id, Packet request) throws JMSException {
		// Handles a packet for an already created connection of this node; contexts are looked up
		// under m_cluster_node_id, not under a dispatcher id.
		ConnectionContextImpl connection_context = null;
		if(!isStarted){
			throw new JMSException("JMS Service is not started!");
		}
		
		// A packet with a positive type is re-wrapped by createMessageRequest over the same buffer
		// range, and the type checks below run on the converted packet.
		if (request.getPacketType() > 0) {
			Packet convert = m_packet_factory.createMessageRequest();
			convert.setBuffer(request.getBuffer(), request.getOffset(), request.getLength());
			request = convert;
		}

		// connection close request
		if (request.getPacketType() == PacketTypes.CONNECTION_ABORT_REQUEST) {
			connection_context = (ConnectionContextImpl)m_connection_registry.get(m_cluster_node_id, 
					connection_id);
			if (connection_context != null) {
				connection_context.abort();
			}
		}
		else {
			connection_context = (ConnectionContextImpl)m_connection_registry.get(m_cluster_node_id, 
					connection_id);
		}
		// An unknown connection id fails with DISPATCHER_REQUEST_ERROR instead of being dropped.
		if (connection_context == null) {
			throw new JMSException("Could not assign connection context.", "DISPATCHER_REQUEST_ERROR");
		}
		// Usage time and received bytes are recorded before routing, so statistics include packets
		// whose processing later fails.
		connection_context.setTimestampOfLastUsage(System.currentTimeMillis());
		connection_context.addNumBytesReceived(request.getLength());
		
		JMSServerInstance instance = connection_context.getJMSServerInstance();
		
		synchronized (request) {
			instance.m_routing_container.receiveFromDispatcher(connection_context, request);
		}
	}

	/**
	 * Entry point for raw cluster messages; it returns an answer only for synchronous requests
	 * from server nodes, and null otherwise.
	 */
	protected MessageAnswer dispatchRequest(ClusterElement ce, int originator_id, byte[] request, 
			int offset, int length, boolean synchronous) {
		
		ConnectionContextImpl connection_context = null;
		Packet packet = null;
		Packet response = null;
		try {

			packet = m_packet_factory.createPacket(request, offset, length);			
			int connection_id = 0;
			// 1: dispatcher, 2: server node
			if (ce.getType() == 1) {
				connection_id = originator_id;
			}
			else if (ce.getType() == 2) {
				// From a server node the connection id is the negative absolute value, so
				// originator 7 and originator -7 both give -7; other element types keep 0.
				connection_id = -(originator_id > 0 ? originator_id : -originator_id);
			}
			// The sender's cluster id is the registry key, so the same connection id from two
			// elements maps to two contexts.
			int dispatcher_id = ce.getClusterId();
			
			if (packet.getPacketType() == PacketTypes.CONNECTION_CREATE_REQUEST) {
				connection_context = (ConnectionContextImpl)this.assignConnectionToServerInstance(ce,
						connection_id,(ConnectionCreateRequest)packet);
			}
			else if (packet.getPacketType() == PacketTypes.CONNECTION_ABORT_REQUEST) {
				connection_context = (ConnectionContextImpl)m_connection_registry.get(dispatcher_id, 
						connection_id);
				// An abort for a context that is already gone is only warned about and answered
				// with null, with no exception response.
				if (connection_context == null) {
					// connection context already closed
					LOGGER.warning(TRACER, "JMSServerContainer.dispatchRequest", 				 
							"Connection context already closed. dispatcher_id:" + dispatcher_id + " connection_id:" + connection_id);
					return null;
				}
				/** abort the connection context */
				connection_context.abort();
			}
			else {
				connection_context = (ConnectionContextImpl)m_connection_registry.get(dispatcher_id, connection_id);
			}
			if (connection_context == null) {
				LOGGER.error( TRACER, "JMSServerContainer.dispatchRequest", 				 
						"Connection context not found. dispatcher_id:" + dispatcher_id + " connection_id:" + connection_id);
				throw new JMSServerException(JMSExceptionEnum.DISPATCHER_REQUEST_ERROR);
			}
			connection_context.setTimestampOfLastUsage(System.currentTimeMillis());
			connection_context.addNumBytesReceived(packet.getLength());

			JMSServerInstance instance = connection_context.getJMSServerInstance();

			// Dispatcher traffic is always handled asynchronously and gets no cluster answer.
			if (ce.getType() == 1) {
				instance.m_routing_container.receiveFromDispatcher(connection_context, packet);
				return null;
			}
			else {		
				// The originator's sign selects the target: positive routes to the destination
				// container, negative to the session container; an originator of 0 matches no
				// branch, leaving response null and raising INTERNAL.
				if (synchronous && originator_id > 0) {
					response = instance.m_routing_container
					.receiveFromRemoteDestinationContainerSynchronously(connection_context, packet);
				}
				else if (synchronous && originator_id < 0) {
					response = instance.m_routing_container
					.receiveFromRemoteSessionContainerSynchronously(connection_context, packet);
				}
				else if (!synchronous && originator_id > 0) {
					instance.m_routing_container
					.receiveFromRemoteDestinationContainerAsynchronously(connection_context, packet);
					return null;
				}
				else if (!synchronous && originator_id < 0) {
					instance.m_routing_container
					.receiveFromRemoteSessionContainerAsynchronously(connection_context, packet);
					return null;
				}
				if (response == null) {
					LOGGER.error(TRACER, 
							"JMSServerContainer.dispatchRequest", "Response is null");
					throw new JMSServerException(JMSExceptionEnum.INTERNAL);
				}
				// Usage time and sent bytes are updated again because a synchronous reply goes
				// back to the sender.
				connection_context.setTimestampOfLastUsage(System.currentTimeMillis());
				connection_context.addNumBytesSent(response.getLength());
				return new MessageAnswer(response.getBuffer(), response.getOffset(), response.getLength());
			}
		}
		catch(Exception e) {
			// Asynchronous failures are reported through sendExceptionToDispatcher when a context
			// is known; synchronous failures are serialized into an exception response returned as
			// the answer.
			if (!synchronous) {
				this.sendExceptionToDispatcher(connection_context, e);
				return null;
			}
			else {
				try {
					response = m_packet_factory.createServerExceptionResponse(e);
					return new MessageAnswer(response.getBuffer(), response.getOffset(), response.getLength());
				}
				catch(JMSException ee) {
					LOGGER.error(TRACER, "JMSServerContainer.dispatchRequest", 
							"Unexpected control flow");
				}
			}
		}
		finally {
			// The parsed packet goes back to the pool on every path, including after routing has
			// returned.
			if (packet != null && JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(packet);
			}
		}
		// Reached only when building the synchronous exception response itself failed.
		LOGGER.error(TRACER, "JMSServerContainer.dispatchRequest", 
				"Unexpected control flow");
		return null;
	}
		
	private void sendExceptionToDispatcher(ConnectionContext connection_context, Exception ex) {	
		
		// JMSServerExceptions log themselves; other exceptions are logged with their message.
		if (ex instanceof JMSServerException) {
			((JMSServerException)ex).log();
		}
		else {
			LOGGER.error(TRACER, "JMSServerContainer.sendExceptionToDispatcher", 
					ex.getLocalizedMessage());
		}
		// Without a context there is no route back to the client, so the error is only logged.
		if (connection_context == null) {
			return;
		}
		
		try {
			// A failure to build or send the exception response is logged and not rethrown.
			Packet response = m_packet_factory.createServerExceptionResponse(ex);
			sendToDispatcher(connection_context, response);
		}
		catch(JMSException ex2) {
			LOGGER.error(TRACER, "JMSServerContainer.sendExceptionToDispatcher", 
					ex2.getLocalizedMessage());
		}
	}

	
	///////////////////////////////////////////////////////////
	// Communication
	///////////////////////////////////////////////////////////

	public void sendToDispatcher(ConnectionContext conn_context, Packet packet) throws JMSServerCommunicationException {
		// Delivers a packet to the client side of a connection; ClusterException and JMSException
		// both release the packet under pooling and are rethrown as
		// JMSServerCommunicationException.
		ConnectionContextImpl connection_context = (ConnectionContextImpl)conn_context;
		try {
			// connection is no longer open
			if (connection_context.getState() == 2) {
				try {
					connection_context.close();
				}
				catch(JMSException exp)	{
					LOGGER.error(TRACER, "JMSServerContainer.sendToDispatcher", 
							exp.getLocalizedMessage());
				}
				throw new ClusterException("Connection not opened");
			}
			
			//check to what should be the packet sent
			ServerClientAdapter clientAdapter = connection_context.getClient();
			// With no client adapter the packet goes over the dispatcher connection, addressed by
			// the context's proxy id and connection id.
			if(clientAdapter == null){
				
				connection_context.setTimestampOfLastUsage(System.currentTimeMillis());
				connection_context.addNumBytesSent(packet.getLength());
				m_server_frame.m_dispatcher_connection.send(connection_context.getProxyID(), 
						connection_context.getID(), packet.getBuffer(), packet.getOffset(), packet.getLength());
				// After a successful send under pooling the buffer is cleared and the packet
				// object is kept.
				if (JMSServerFrame.POOL_USED) {
					packet.clearBuffer();
				}
			}else{
				//this is a connection to an embedded client
				connection_context.setTimestampOfLastUsage(System.currentTimeMillis());
				connection_context.addNumBytesSent(packet.getLength());
				// Errors from an embedded client are logged and not rethrown, so the caller sees a
				// successful send.
				try{
					clientAdapter.receive(packet);
				}catch(Exception ex){
					LOGGER.error(TRACER, "JMSServerContainer.sendToDispatcher",
							ex.getLocalizedMessage());
				}
			}
		}
		catch(ClusterException ex) {
			if (JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(packet);
			}
			throw new JMSServerCommunicationException(ex);
		}
		catch (JMSException e) {
			if (JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(packet);
			}
			throw new JMSServerCommunicationException(e);
		}
	}
	
	/**
	 * Sends a request to a remote router and blocks for its answer, which comes back as a new
	 * packet built by the factory from the answer bytes.
	 */
	private final Packet sendToRemoteRouterSynchronously(int proxy_id, 
			int instance_id, Packet request) 
	throws JMSServerCommunicationException, JMSException {	
		try {
			
			if (JMSServerFrame.POOL_USED) {
				// Under pooling the clone is sent and cleared, so the caller's packet keeps its
				// buffer.
				request = (Packet)request.clone();
			}
		
			MessageAnswer response = 
				m_server_frame.m_cluster_connection.sendAndWaitForAnswer( 
						proxy_id, instance_id, request.getBuffer(), 
						request.getOffset(), request.getLength(), 0L);
			
			// TODO: would it not be better to receive directly into the same
			// buffer we have given?? 
			if (JMSServerFrame.POOL_USED) {
				// Only the clone is cleared here; on ClusterException the clone is the packet
				// released below.
				request.clearBuffer();
			}
			return m_packet_factory.createPacket(response.getMessage(), 
					response.getOffset(), response.getLength());
		}
		catch (ClusterException ex) {
			if (JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(request);
			}
			throw new JMSServerCommunicationException(ex);
		} 
	}

	/**
	 * Fire-and-forget send to a remote router; the request buffer is cleared after sending, or the
	 * packet is released on failure.
	 */
	private final void sendToRemoteRouterAsynchronously(int proxy_id, 
			int instance_id, Packet request) throws JMSServerCommunicationException {
		try {
			m_server_frame.m_cluster_connection.send(proxy_id, 
					instance_id, request.getBuffer(), request.getOffset(), 
					request.getLength());
			
			if (JMSServerFrame.POOL_USED) {
				request.clearBuffer();
			}
		}
		catch (ClusterException ex) {
			if (JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(request);
			}
			throw new JMSServerCommunicationException(ex);
		}
		catch (JMSException e) {
			if (JMSServerFrame.POOL_USED) {
				m_packet_factory.releasePacket(request);
			}
			throw new JMSServerCommunicationException(e);
		} 
	}

	/**
	 * Sends one request to every server node in the cluster, including this one if the monitor
	 * lists it; exceptions are logged, not thrown.
	 */
	private final void broadcastToRemoteRoutersAsynchronously(Packet request) {
		// TODO: make use of broadcast functionality of cluster to improve performance
		try {
			ClusterElement[] elements = m_server_frame.m_cluster_monitor.getParticipants();
			for (int i=0; i<elements.length; i++) {
				// server nodes only
				if (elements[i].getType() == 2) {
					Packet copy = request;
					if (JMSServerFrame.POOL_USED) {
						// Each server node gets its own clone of the original, because a send
						// clears or releases the buffer it was given.
						copy = (Packet)request.clone();
					}
					// Instance id 0 is passed as the target for broadcast packets.
					sendToRemoteRouterAsynchronously( elements[i].getClusterId(), 0, copy );
				}
			}
		}
		catch (JMSServerException ex) {
			ex.log();
		}
		finally {
			// The original is released after the loop, since under pooling each node was sent its
			// own clone.
			if( JMSServerFrame.POOL_USED ) {
				m_packet_factory.releasePacket(request);
			}
		}
	}	

	public final Packet sendToRemoteSessionContainerSynchronously(ConnectionContext connection_context, 
			Packet request) throws JMSServerCommunicationException, JMSException {
		// The negated connection id addresses the remote session container; the
		// destination-container methods below pass the id unchanged.
		return sendToRemoteRouterSynchronously(connection_context.getProxyID(), 
				-connection_context.getID(), request);
		
	}

	public final void sendToRemoteSessionContainerAsynchronously(ConnectionContext connection_context, 
			Packet request) throws JMSServerCommunicationException, JMSException {
		sendToRemoteRouterAsynchronously(connection_context.getProxyID(), 
				-connection_context.getID(), request);			
	}

	public final Packet sendToRemoteDestinationContainerSynchronously(ConnectionContext connection_context, 
			Packet request) throws JMSServerCommunicationException, JMSException {			
		return sendToRemoteRouterSynchronously(connection_context.getProxyID(), 
				connection_context.getID(), request);			
	}

	public final void sendToRemoteDestinationContainerAsynchronously(ConnectionContext connection_context, 
			Packet request) throws JMSServerCommunicationException, JMSException {
		sendToRemoteRouterAsynchronously(connection_context.getProxyID(), 
				connection_context.getID(), request);			
	}

	/**
	 * Registers, for each running instance, a connection context for the joined element, and
	 * notifies the instance when that element is a dispatcher.
	 */
	protected void onServiceJoin(ClusterElement cluster_element) {
		LOGGER.infoT(TRACER, "JMSServerContainer.onServiceJoin: ClusterID=" + cluster_element.getClusterId());

		JMSServerInstance instance;
		for (RootIterator iter = m_server_instances.elementsIterator(); 
		!iter.isAtEnd();) {
			
			instance = (JMSServerInstance) iter.next();
			if (instance == null) {
				continue;
			}
			try {
				// The context uses the negated instance id as connection id and no client adapter,
				// so instance id 3 is registered as connection -3 of the joined element.
				m_connection_registry.register(instance, cluster_element, -instance.getInstanceID(), null);
				
				// a dispatcher joined
				if (cluster_element.getType() == 1) {
					instance.onDispatcherJoin();
				}
			}
			catch (JMSException e1) {
				LOGGER.error(TRACER, "JMSServerContainer.onServiceJoin", 
						e1.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Reacts to a cluster element leaving; wasLockOwner tells whether this node owned the lock.
	 */
	protected void onServiceLoss(ClusterElement cluster_element, boolean wasLockOwner) {
		LOGGER.infoT(TRACER, "JMSServerContainer.onServiceLoss: ClusterID=" + cluster_element.getClusterId());

		int cluster_node_id = cluster_element.getClusterId();
		JMSServerInstance instance;
		for (RootIterator iter = m_server_instances.elementsIterator(); 
		!iter.isAtEnd();) {
			try {
				instance = (JMSServerInstance) iter.next();
				if (instance == null) {
					continue;
				}
				// Each instance receives the lost node's id and its own connections from that
				// node, then takeover is retried so destinations move here if this node now holds
				// the lock.
				instance.onInstanceLoss(cluster_node_id, 
							m_connection_registry.getConnectionContexts(cluster_node_id, instance));
				this.tryDestinationTakeover(instance);
			}
			catch (JMSException e1) {
				LOGGER.error(TRACER, "JMSServerContainer.onServiceLoss", 
						e1.getLocalizedMessage());
			}
		}
		
		// In the lock-owner case every context registered under this node's own id is exited; a
		// failing exit is logged and the loop continues.
		if(wasLockOwner){
			//this node was the owner of the lock
			ConnectionContext[] conns = m_connection_registry.getConnectionContexts(
					m_cluster_node_id);
			for(int i = 0; i < conns.length; i++){
				ConnectionContext c = conns[i];
				try {
					//exit all the reg. connections
					c.exit();
				} catch (JMSException e1) {
					LOGGER.error(TRACER, "JMSServerContainer.onServiceLoss",
							e1.getLocalizedMessage());
				}				
			}
		}		
	}

	/**
	 * Broadcasts an instance-join packet for the given node and instance id to all server nodes.
	 */
	protected void sendInstanceJoin(int cluster_node_id, byte instance_id)	{
		try {
			broadcastToRemoteRoutersAsynchronously(
					m_packet_factory.createInstanceJoinRequest(cluster_node_id, instance_id) );
		}
		catch(JMSServerException ex) {
			ex.log();
		}	
		catch(JMSException ex2) {
			LOGGER.error(TRACER, "JMSServerContainer.sendInstanceJoin", 
					ex2.getLocalizedMessage());
		}
	}
	
	/**
	 * Same as sendInstanceJoin for loss, except that every exception is logged with its plain
	 * message.
	 */
	protected void sendInstanceLoss(int cluster_node_id, byte instance_id) {
		try {
			broadcastToRemoteRoutersAsynchronously(
					m_packet_factory.createInstanceLossRequest(cluster_node_id, instance_id) );
		}
		catch (Exception ex) {
			LOGGER.error(TRACER, "sendInstanceLoss", ex.getMessage());
		}
	}

	public String[] getInstanceNames() {
		// Returns null both when no service MBean is set and when reading the names fails.
		if (m_info != null) {
			try {
				return m_info.getServerInstanceNames();
			}
			catch (JMSException e) {
				LOGGER.error(TRACER, "getInstanceNames", e.getMessage());
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Unbinds every entry under subcontext plus instance name and then destroys that subcontext,
	 * logging any failure.
	 */
	private void removeSubcontext(String subcontext, String serverInstanceName) {
		
		try {					
			InitialContext context = JNDIHelper.getInstance().getReplicatedInitialContext();
			String contextName = null;
	
			NamingEnumeration enumeration = null;
			//the name of the context to be trated
			contextName = subcontext + serverInstanceName;
			//list the items
			try{
				// A listing failure is treated as nothing to remove, and the subcontext is then
				// not destroyed.
				enumeration = context.list(contextName);
			}catch(NamingException ne){
				enumeration = null;
			}
			
			if(enumeration != null){
				while(enumeration.hasMore()) {
					NameClassPair ncp = (NameClassPair) enumeration.next();
					// Entries are unbound first so the subcontext is empty when destroySubcontext
					// runs.
					context.unbind(contextName + "/" + ncp.getName());
				}
				context.destroySubcontext(contextName);
			}
		} catch (Exception e) {
			LOGGER.error(TRACER, "JMSServerContainer.unbind", e.getLocalizedMessage());
		}
	} 
	
	/**
	 * Creates subcontext plus instance name in the replicated JNDI tree; a NamingException is
	 * logged and not thrown.
	 */
	private void createSubcontext(String subcontext, String serverInstanceName) {
		try {
			//get a namingService from the EE frame
			InitialContext context = JNDIHelper.getInstance().getReplicatedInitialContext();
					context.createSubcontext(subcontext + serverInstanceName);
		} catch (NamingException ne) {
			LOGGER.error(TRACER, "JMSServerContainer.createSubcontext",
					ne.getLocalizedMessage());
		} 	
	}

	/**
	 * Returns the live map, so callers see and can change the same entries this container uses.
	 */
	public ConcurrentHashMapObjectObject getServiceInstances(){
		return this.m_server_instances;
	}
	
	public ConnectionRegistry getConnectionRegistry() {
		return m_connection_registry;
	}
	
	/**
	 * Synchronize the deleting of the the JMS resources.
	 * This method is needed only when a big amount of JMS resources needs 
	 * to be deleted from the JMS tables.
	 */
	public void acquireDBDeleteLock(){
		// With 6000 attempts the warning interval is 600: a warning is logged at failures 600,
		// 1200, up to 6000, and the method gives up at i == 6001; each wait lasts up to 100 ms,
		// about ten minutes in total.
		final int interval = 100;
		final int max_attempts = 6000;
		final int attempts = (max_attempts > 10 ) ? (max_attempts / 10) : (1);
		
		// Without a lock the method returns at once, and the caller proceeds without global
		// synchronization.
		if(m_db_delete_lock == null){
			return;
		}
		///use busy waiting until we succeed
		synchronized(m_db_delete_lock){
			for(int i=0; i<= max_attempts + 1; i++){
				try{
					m_db_delete_lock.lock("$service.db_lock_jms_provider", 
							"", 'X');
					// The owning thread is recorded so that an unforced release from another
					// thread is refused.
					db_lock_thread = Thread.currentThread();
					return;
				}catch(LockException ex){
					if(i > 0 && (i % attempts == 0)){
						LOGGER.warningT(TRACER, "LOCK_EXCEPTION", 
								"JMS Provider: Couldn't acquire DB sync Lock");
					}
					if(i == (max_attempts + 1)){
						LOGGER.warningT(TRACER, "LOCK_EXCEPTION", 
								"Couldn't acquire DB sync Lock for " + i + " attempts. " +
								"Possible dead lock in the DB which may interrupt the normal work of the JMS!" +
								"Please check for DB delete operations which are taking too much time or check the enqueue server!");
						return;
					}
					// notify from releaseDBDeleteLock can end the wait before the full interval.
					try {
						/** Waits interval millisecond for the lock to be released. */
						m_db_delete_lock.wait(interval);
					} catch (InterruptedException interExp) {
						// retry on interruption
					}
				}catch(TechnicalLockException techLockExp){
					// A technical lock failure gives up at once and returns without the lock.
					LOGGER.warningT(TRACER, "TECHICALLOCK_EXCEPTION", 
							"Possible dead lock in the DB which may interrupt the normal work of " +
							"the JMS!Please check for DB delete operations which are taking " +
							"too much time or check the enqueue server!");
					return;
				}
			}
		}
	}

	/**
	 * Public release is unforced, so it succeeds only on the thread that acquired the lock.
	 */
	public void releaseDBDeleteLock(){
		releaseDBDeleteLock(false);
	}
	
	private void releaseDBDeleteLock(final boolean forceRelease){
		if(m_db_delete_lock == null){
			return;
		}
		synchronized(m_db_delete_lock){
			try{
				// Unless forced, a thread that does not own the lock only gets a warning and
				// nothing is unlocked.
				if(!forceRelease && db_lock_thread != Thread.currentThread()){
					LOGGER.warningT(TRACER, "LOCK_NOT_FROM_YOUR_THREAD", 
							"JMS Provider: The DB sync lock is not owned by this " +
							"thread!Possible dead lock in the DB which may " +
							"interrupt the normal work of the JMS!" +
							"Please check for DB delete operations " +
							"which are taking too much time or check the enqueue server!");
					return;
				}
				m_db_delete_lock.unlock("$service.db_lock_jms_provider", 
						"", 'X');
				db_lock_thread = null;
			}catch(TechnicalLockException techLockExp){
				LOGGER.warningT(TRACER, "TECHNOCALLOCK_EXCEPTION", 
				"JMS Provider: Couldn't release DB sync Lock");
			}
			// Wakes one thread waiting in acquireDBDeleteLock, including after a technical failure
			// to unlock.
			m_db_delete_lock.notify();
		}
	}
}
