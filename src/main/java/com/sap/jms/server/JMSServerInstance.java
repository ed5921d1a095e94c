/*
 * Builds and runs one named JMS server instance on a cluster node. The constructor wires
 * per-instance services into a shared BaseServiceContext, builds the session, destination and
 * routing containers on it, and then creates a cleanup service that it hands to the destination
 * container's context. start() registers the instance as a listener on its configuration MBean,
 * starts cleanup and copies service properties into the configuration. On the cluster lock owner
 * it also binds destinations and connection factories into JNDI under "jmsqueues/", "jmstopics/"
 * and "jmsfactory/" plus the instance name. Configuration create, change and delete notifications
 * later rebind, unbind and update security resources and containers, and stop() tears everything
 * down and drops its references.
 */
package com.sap.jms.server;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MultipleAnswer;
import com.sap.engine.frame.cluster.message.PartialResponseException;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.engine.lib.lang.Convert;
import com.sap.jms.JMSConstants;
import com.sap.jms.client.connection.QueueConnectionFactory;
import com.sap.jms.client.connection.TopicConnectionFactory;
import com.sap.jms.client.destination.Destination;
import com.sap.jms.client.destination.Queue;
import com.sap.jms.client.destination.Topic;
import com.sap.jms.client.xa.XAQueueConnectionFactory;
import com.sap.jms.client.xa.XATopicConnectionFactory;
import com.sap.jms.configuration.ConnectionFactoryMBean;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.configuration.impl.ConfigurationObjectChanged;
import com.sap.jms.configuration.impl.ConfigurationObjectCreated;
import com.sap.jms.configuration.impl.ConfigurationObjectDeleted;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.impl.BaseServiceContextImpl;
import com.sap.jms.server.destinationcontainer.DestinationContainer;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.context.impl.ServiceContextImpl;
import com.sap.jms.server.destinationcontainer.service.CleanUpService;
import com.sap.jms.server.destinationcontainer.service.impl.CleanUpServiceImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.routingcontainer.RoutingContainer;
import com.sap.jms.server.service.impl.ConfigurationServiceImpl;
import com.sap.jms.server.service.impl.DebugServiceImpl;
import com.sap.jms.server.service.impl.LogServiceImpl;
import com.sap.jms.server.service.impl.PersistencyServiceImpl;
import com.sap.jms.server.service.impl.RegistryServiceImpl;
import com.sap.jms.server.service.impl.RoutingServiceImpl;
import com.sap.jms.server.service.impl.SecurityServiceImpl;
import com.sap.jms.server.sessioncontainer.SessionContainer;
import com.sap.jms.util.JNDIHelper;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * Implementing NotificationListener lets the instance receive events from its configuration MBean;
 * implementing JMSConstants makes TRACER and LOGGER usable without qualification.
 */
public class JMSServerInstance implements NotificationListener, JMSConstants {
	/**
	 * Component name passed with every exception that logException writes.
	 */
	static final String log_component_name = "server.JMSServerInstance";

	/**
	 * A single static helper shared by every instance; all JNDI binds, unbinds and subcontext
	 * lookups go through it.
	 */
	private static final JNDIHelper jndi = JNDIHelper.getInstance();

	private String m_instance_name;
	protected JMSServerContainer m_server_container;
	protected BaseServiceContext m_service_context;
	protected SessionContainer m_session_container;
	protected DestinationContainer m_destination_container;
	protected RoutingContainer m_routing_container;
	private int m_instance_id;
	private CleanUpService m_clean_up_service;

	private SecurityServiceImpl m_security_service;
	private RegistryServiceImpl m_registry_service = null;

	/**
	 * The registry, debug and persistency services are created before the BaseServiceContext
	 * because the context takes them as arguments, and they only receive that context afterwards
	 * through setServiceContext. The containers must come after the context, and the routing
	 * container must come after the session and destination containers because it takes both.
	 */
	public JMSServerInstance(JMSServerContainer server_container,
			JMSServerInstanceMBean instance_info) throws JMSException { 
		m_instance_name = instance_info.getInstanceName();
		m_server_container = server_container;
		int cluster_id = m_server_container.m_cluster_node_id;
		m_instance_id = instance_info.getInstanceID();

		//admin Layer
		m_registry_service = new RegistryServiceImpl(this,m_server_container.m_connection_registry);
		DebugServiceImpl debug_service = new DebugServiceImpl();
		PersistencyServiceImpl persistency_service = new PersistencyServiceImpl(m_server_container);
		m_security_service = new SecurityServiceImpl(this);

		//Servicecontext
		m_service_context = new BaseServiceContextImpl(
				cluster_id,
				m_server_container.m_server_frame.m_service_context,
				m_server_container.m_packet_factory,
				new ConfigurationServiceImpl(instance_info),
				debug_service,
				new LogServiceImpl(m_instance_name),
				new RoutingServiceImpl(),
				m_security_service,
				m_registry_service,
				persistency_service,
				m_server_container.m_server_frame.m_timeout_service);
		m_registry_service.setServiceContext(m_service_context);
		debug_service.setServiceContext(m_service_context);
		persistency_service.setServiceContext(m_service_context);

		//zentrale Server Container
		m_session_container = new SessionContainer(this,m_service_context);
		m_destination_container = new DestinationContainer(this,m_service_context);
		m_routing_container = new RoutingContainer(server_container,this,m_service_context,m_session_container,m_destination_container);

		// routing Service braucht RoutingContainer als Dispatcher
		((RoutingServiceImpl)m_service_context.getRoutingService()).setRoutingContainer(m_routing_container);

		//CleanupService
		m_clean_up_service = new CleanUpServiceImpl(
				cluster_id,
				((ServiceContext)m_destination_container.m_service_context).getAgentRegistryService(),
				persistency_service,
				m_server_container.m_server_frame.m_timeout_service,
				instance_info,
				m_server_container.getJMSServiceInfo(),
				m_destination_container.m_service_context.getLogService()
		);
		((ServiceContextImpl)m_destination_container.m_service_context).setCleanUpService(m_clean_up_service);

		// Im Destination Container wird der Cleanup Service erst hier gesetzt
		// Kann es ein Prolem werden, dass ihn ein Enqueue vor dem setzen bekommt

		if (getContainer().getFrame().isLockOwner()) {
			createConnectionFactoryContext();
			createDestinationContexts();
		}
	}

	public JMSServerContainer getContainer() {
		return m_server_container;
	}

	public String getInstanceName() {
		return m_instance_name;
	}

	public int getInstanceID() {
		return m_instance_id;
	}

	public BaseServiceContext getServiceContext() {
		return m_service_context;
	}

	public CleanUpService getCleanUpService() {
		return m_clean_up_service;
	}

	public void start() throws JMSException {
		JMSServerInstanceMBean instance_info = m_service_context
				.getConfigurationService().getInstanceInfo();
		// Registered before anything is bound, so configuration events raised from here on reach
		// handleNotification.
		instance_info.addNotificationListener(this, null, null);

		m_clean_up_service.start();

		// Properties are applied to the configuration before destinations and factories are bound
		// from it.
		setServerPropertiesFromPropertyFile(instance_info);
		bindDestinations(instance_info);
		// At this point in time there must be no active Durable
		// subscriptions -> Cleanup
		inactivateDurableSubscriptions(instance_info);
		bindConnectionFactories(instance_info);

	}

	/**
	 * Does nothing on a node that is not the lock owner. Failures for a single factory are caught
	 * and logged inside bindConnectionFactory, so the remaining factories are still bound.
	 */
	private void bindConnectionFactories(JMSServerInstanceMBean instance_info)
			throws JMSException {
		if (getContainer().getFrame().isLockOwner()) { //nur der lockowner
														// definiert die
														// Factories innerhalb
														// eines Clusters
			String[] factoryNames = instance_info.getConnectionFactories(); // get all Factories and
													// bind them
			JMSConstants.TRACER.infoT(new StringBuffer().append(
					"JMSServerInstance.bindConnectionFactories: Binding Factories ").append(Arrays.asList(factoryNames))
					.toString());

			for (int i = 0; i < factoryNames.length; ++i ) {
				ConnectionFactoryMBean factory = instance_info.getConnectionFactory(factoryNames[i]);
				bindConnectionFactory(factory);
			} //for			
		} // if 
	}

	/**
	 * Order matters: the listener is removed first so no notification handler runs during
	 * teardown, connections are closed before the containers they use, and fields are nulled last.
	 * A missing listener or a failing close is only logged. After this call the instance cannot be
	 * reused, since logException and the handlers dereference the nulled fields.
	 */
	public void stop() throws JMSException {
		JMSServerInstanceMBean instance_info = m_service_context
				.getConfigurationService().getInstanceInfo();

		try {
			instance_info.removeNotificationListener(this);
		} catch (ListenerNotFoundException ex) {
			logException(ex); // just log the problem
		}
		
		// close open ConnectionContexts
		ConnectionContext[] contexts = m_server_container.m_connection_registry
				.getConnectionContexts();
		for (int i = 0; i < contexts.length; ++i) {
			try {
				contexts[i].close();
			} catch (JMSException ex) { // just log the problem
				logException(ex);
			}
		}

		// close the containers
		m_destination_container.stop();
		m_session_container.stop();
		m_routing_container.stop();

		// close the cleanup service
		m_clean_up_service.stop();

		//clear registry
		m_service_context.getRegistryService().clear();
		// Configuration and registry are cleared before the instance MBean is unregistered.
		m_service_context.getConfigurationService().clear();
		instance_info.unregister();
		
		// release references
		m_security_service = null;
		m_server_container = null;
		m_destination_container = null;
		m_session_container = null;
		m_routing_container = null;
		m_clean_up_service = null;
		m_service_context = null;
	}
	
	/**
	 * bindConnectionFactory queries every dispatcher for its port, so rebinding all factories puts
	 * the new dispatcher's address and port into each bound factory.
	 */
	protected void onDispatcherJoin() throws JMSException {
		//ein Dispatcher ist dazugekommen: neue Factories binden
		bindConnectionFactories(m_service_context.getConfigurationService().getInstanceInfo());
	}
	
	/**
	 * Each context is aborted before it is closed; a failing close is logged and the loop moves on
	 * to the next context.
	 */
	protected void onDispatcherLoss(ConnectionContext[] connection_contexts) {
		//ein Dispatcher weg -> Verbindungen in seinem Adressbereich schliessen
		for (int i = 0; i < connection_contexts.length; i++) {
			connection_contexts[i].abort();
			try{
				connection_contexts[i].close();
			} catch (JMSException ex){
				logException(ex);
			}
		}	
	}	
	/**
	 * The destination container is told about the lost node before its connections are aborted and
	 * closed the same way as in onDispatcherLoss.
	 */
	protected void onInstanceLoss(int cluster_node_id,ConnectionContext[] connection_contexts) {
		//eine Instanz weg
		//zwei moegliche faelle: es ist ein RemoteSessionContainer betroffen -> spezielle
		//Folgeereignisse
		m_destination_container.onRemoteSessionContainerLoss(cluster_node_id);
				
		for (int i = 0; i < connection_contexts.length; i++) {
			connection_contexts[i].abort();
			try{
				connection_contexts[i].close();
			} catch (JMSException ex){
				logException(ex);
			}
		}	
	}
	/**
	 * Returns the name of the first administrator found by getAdminUserInfo, or throws
	 * ADMIN_USER_NOT_FOUND when none resolves.
	 */
	public static String getAdminUser(SecurityContext security_context)
			throws JMSException {

		UserInfo user = getAdminUserInfo(security_context);
		if (user != null) // we have an administrator
			return user.getName();

		throw (new JMSServerException(JMSExceptionEnum.ADMIN_USER_NOT_FOUND)); // no suitable
		// administrator found
	}

	/**
	 * Search order: the users directly mapped to the "administrators" role, in array order, taking
	 * the first for which getUserInfo does not throw; then each mapped group in order, taking one
	 * user found by getUserFromGroup. Returns null if the role is missing or nothing resolves.
	 * Example: users ["a","b"] where getUserInfo("a") throws returns b's info, and groups are
	 * never consulted.
	 */
	private static UserInfo getAdminUserInfo(SecurityContext security_context) {
		int i, group_index;
		// get administrator from admin role

		SecurityRole role = security_context.getAuthorizationContext()
				.getSecurityRoleContext().getSecurityRole("administrators");
		if (role == null)
			return null; // role does not exist

		UserContext userCtx = security_context.getUserStoreContext()
				.getActiveUserStore().getUserContext();
		String[] users = role.getUsers();
		// first look for a user that we can use as administrator
		for (i = 0; ((users != null) && (i < users.length)); ++i) {
			try {
				return userCtx.getUserInfo(users[i]);
			} catch (Exception ex) { } // just try the next one 
		}

		// if we don't find a user, then see, if we find a user in the groups
		// mapped to our role
		String[] groups = role.getGroups();
		// When a group yields a user whose info lookup throws, the next group is tried rather than
		// another user of the same group.
		for (group_index = 0; ((groups != null) && (group_index < groups.length)); group_index++) {
			String user_name = getUserFromGroup(security_context,
					groups[group_index]);
			if (user_name != null)
				// found a user
				try {
					return userCtx.getUserInfo(user_name);
				} catch (Exception ex) { } // just try the next one
		}

		return null; // can't find an appropriate user for the role
	}

	
	/**
	 * Same lookup as getAdminUser, but returns a new Subject filled by the active user store for
	 * that user; throws ADMIN_USER_NOT_FOUND when no administrator resolves.
	 */
	protected static Subject getAdminSubject(SecurityContext security_context)
	throws JMSException {
		Subject subject = null;

		// get administrator from admin role
		UserInfo user = getAdminUserInfo(security_context);
		if (user != null) { // we have an administrator
			UserContext userCtx = security_context.getUserStoreContext()
					.getActiveUserStore().getUserContext();
			subject = new Subject();
			userCtx.fillSubject(user, subject);
			return subject;
		}

		throw (new JMSServerException(JMSExceptionEnum.ADMIN_USER_NOT_FOUND)); // no suitable
		// administrator found
	}

	
	/**
	 * Depth-first search that returns the first user of the group or, when it has none, the first
	 * user found in its child groups, recursing in iteration order. Example: group G with no users
	 * and children C1 (empty, no children) and C2 (user x) returns x. A failure while reading the
	 * group's users is logged as a warning and yields null.
	 */
	private static String getUserFromGroup(SecurityContext security_context,
			String group) {
		Iterator users = null;
		try {
			users = security_context.getUserStoreContext()
					.getActiveUserStore().getGroupContext().getUsersOfGroup(
							group);
		} catch (Exception e) {
			LOGGER.warningT(TRACER, "getUserFromGroup","Exception was thrown " + e.getMessage());
			return null;
		}

		if (users.hasNext()) {
			return (String) users.next();
		}

		// if we don't find users, we try subgroups
		Iterator groups = security_context.getUserStoreContext()
				.getActiveUserStore().getGroupContext().getChildGroups(group);

		while (groups.hasNext()) {
			String curr_group = (String) groups.next();
			String user = getUserFromGroup(security_context, curr_group);
			if (user != null)
				return user;
		}

		return null; // return no user
	}
	
	/* ***************************************************
	 * NOTIFICATION METHODS
	 *****************************************************/
	public void handleNotification(Notification notification, Object handback) {
		// Defaults to a queue; only TopicMBean user data switches it to false before it selects
		// the security resource kind.
		boolean is_queue = true;
		if (notification != null
				&& notification instanceof ConfigurationObjectCreated) {
			Object userData = notification.getUserData();
			if (userData != null && userData instanceof ConnectionFactoryMBean) {
				// new ConnectionFactory was created
				bindConnectionFactory((ConnectionFactoryMBean) userData);
			} else if (userData != null
					&& userData instanceof DestinationMBean) {
				// new Destination was created
				bindDestination((DestinationMBean) userData);

				if (userData instanceof TopicMBean) {
					is_queue = false;
				}
				try {
					addSecurityResource(((DestinationMBean) userData)
							.getName(), is_queue);
				} catch (JMSException jmse)	{
					logException(jmse);
				}
			}
		} else if (notification != null
				&& notification instanceof ConfigurationObjectChanged) {
			Object userData = notification.getUserData();
			if (userData != null && userData instanceof ConnectionFactoryMBean) {
				// registered ConnectionFactory was modified: bind it again
				bindConnectionFactory((ConnectionFactoryMBean) userData);
			} else if (userData != null
					&& userData instanceof DestinationMBean) {
				// registered Destination was modified: bind it again				
				bindDestination((DestinationMBean) userData);
			}
		} else if (notification != null
				&& notification instanceof ConfigurationObjectDeleted) {
			Object userData = notification.getUserData();
			if (userData != null && userData instanceof ConnectionFactoryMBean) {
				// registered ConnectionFactory was deleted: unbind it again
				unbindConnectionFactory(notification.getMessage());
			} else if (userData != null
					&& userData instanceof DestinationMBean) {
				DestinationMBean d_mbean = (DestinationMBean) userData;
				// registered Destination was deleted: unbind it again
				if (d_mbean instanceof TopicMBean) {
					is_queue = false;
				}

				try {
					String destination_name =  notification.getMessage();
					// The destination ID is read from the deletion notification itself.
					int destination_id = ((ConfigurationObjectDeleted)notification).getID();
					
					// Update session container
					m_session_container.onDestinationDelete(destination_name);
					
					// tell destination container that the destination is deleted
					m_destination_container.onDestinationDelete(destination_id);
					
					// tell cleanup service that the destination is deleted
					m_clean_up_service.deleteDestination(destination_id);
				} catch (JMSException e) {
					logException(e);
				}
				// Runs even if the container updates above failed, so the security resource and
				// the JNDI entry are still removed.
				removeSecurityResource(notification.getMessage(),
						is_queue);

				unbindDestination(d_mbean, notification.getMessage());
			}
		}

	}

	/**
	 * Binds under "jmsfactory/<instance>/<lookupName>". Every dispatcher is asked for its port by
	 * a cluster message; if only some answer, the partial response from PartialResponseException
	 * is used instead. Each participant's host address comes from the cluster monitor, and its
	 * port is decoded by Convert.byteArrToInt starting one byte after the answer's offset. Any
	 * exception is logged and not rethrown.
	 */
	private void bindConnectionFactory(ConnectionFactoryMBean factory) {
		try { // bind ConnectionFactory to the ENC

			// create Name of the factory
			String name = new StringBuffer().append("jmsfactory/").append(
					m_instance_name).append('/').append(
							factory.getLookupName()).toString();

			//ask all dispatchers for their ports
			MultipleAnswer multiAnswer = null;
			try {
				multiAnswer = m_server_container.getFrame().
					m_cluster_connection.sendAndWaitForAnswer(0/* source */,(byte)1,
							0,new byte[] {-1},
								0, 1, 2000L);
			} catch (PartialResponseException pre){
				multiAnswer = pre.getPartialResponse();
			}
			MessageAnswer answer;
			int[] participants = multiAnswer.participants();
			String dispatcherAddresses[] = new String[participants.length];
			int[] ports =  new int[participants.length];
			for (int i = 0; i < participants.length; i++) {
				answer = multiAnswer.getAnswer(participants[i]);
				ClusterElement ce = 
					m_server_container.getFrame().m_cluster_monitor.getParticipant(participants[i]);
				//ce kann null sein, falls die Dispatcer-Instanz nicht mehr
				//im Cluster enthalten ist
				if (ce != null) {
					dispatcherAddresses[i] = ce.getAddress().getHostAddress();
	
					//Port
					ports[i] = Convert.byteArrToInt(answer.getMessage(),
						answer.getOffset() + 1);
					
				}
			}

			// Two runtime properties read from the cluster manager; both are passed unchanged into
			// whichever factory is built.
			String hardwareID = ((com.sap.engine.frame.ServiceContext)m_server_container.m_server_frame.
					m_service_context).getCoreContext().getCoreMonitor().
					getManagerRuntimeProperty("ClusterManager", "___MS_PROP_GET_HARDWARE_ID");
			String systemID = ((com.sap.engine.frame.ServiceContext)m_server_container.m_server_frame.
					m_service_context).getCoreContext().getCoreMonitor().
					getManagerRuntimeProperty("ClusterManager", "___MS_PROP_GET_SYSTEM_ID");
			
			ConnectionFactory connFactory = null;
			// Type 2 builds a topic factory, 3 a queue factory, 4 an XA topic factory and 5 an XA
			// queue factory; any other type is logged as a warning and connFactory stays null, so
			// nothing is bound.
			switch (factory.getType()) {
			case 2:
				connFactory = new TopicConnectionFactory(
						dispatcherAddresses, ports,
						m_instance_name, "",
						factory.getLookupName(),
						systemID, hardwareID);
				break;
			case 3:
				connFactory = new QueueConnectionFactory(
						dispatcherAddresses, ports,
						m_instance_name, "",
						factory.getLookupName(),
						systemID, hardwareID);
				break;
			case 4:
				connFactory = new XATopicConnectionFactory(
						dispatcherAddresses, ports,
						m_instance_name, "",
						factory.getLookupName(),
						systemID, hardwareID);
				break;
			case 5:
				connFactory = new XAQueueConnectionFactory(
						dispatcherAddresses, ports,
						m_instance_name, "",
						factory.getLookupName(),
						systemID, hardwareID);
				break;
			default:
				m_service_context.getLogService().warning("JMSServerInstance.bindConnectionFactory", 
						new StringBuffer().append("Unknown Factorytype ").append(factory.getType()).toString());
			}

			if (connFactory != null) {
				jndi.bind(name, connFactory);
				JMSConstants.TRACER.infoT(new StringBuffer().append(
						"JMSServerInstance.bindConnectionFactory: Bound Factory ").append(name)
						.toString());
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Rebuilds the same "jmsfactory/<instance>/<lookupName>" name that bindConnectionFactory used;
	 * a failing unbind is only logged.
	 */
	private void unbindConnectionFactory(String lookupName) {
		try { // unbind ConnectionFactory from the context

			// create Name of the factory
			String name = new StringBuffer().append("jmsfactory/").append(
					m_instance_name).append('/').append(lookupName)
					.toString();

			jndi.unbind(name);

		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Runtime path: startUp is false, so the destination is bound whatever node it is assigned to,
	 * under the name its MBean reports.
	 */
	private void bindDestination(DestinationMBean destinationConfig) {
		try { // bind Destination to the context
			bindDestination(destinationConfig,destinationConfig.getName(),false);
		} catch (Exception ex) {
			logException(ex);
		}
	}
		
	/**
	 * Startup path: startUp is true, so only destinations assigned to this cluster node are bound.
	 */
	private void bindDestination(DestinationMBean destinationConfig,  
			String destinationName) {
		bindDestination(destinationConfig,destinationName,true);
	}
				
	/**
	 * Type 0 becomes a Queue and type 1 a Topic, each carrying the configured destination ID;
	 * other types are logged and nothing is bound. The instance name is set on the destination
	 * before it is bound. Every exception is caught and logged.
	 */
	private void bindDestination(DestinationMBean destinationConfig,  
			String destinationName,boolean startUp) {
		try {
			//Beim Start werden nur die Destinations gebunden, die zu "meinem"
			//Service Container gehoeren. Beim Runtime kann das ausgeschlossen
			//werden, da eine neue Destination immer auf "meinem" Node erzeugt wird
			if  (startUp == false || destinationConfig.getCurrentNodeID() == m_server_container.m_cluster_node_id) {
				//id des Destinationobjektes selbst holen
				int destinationID = destinationConfig.getID();
				String contextName = createContextName(destinationConfig, destinationName);
				Destination destination = null;

				switch (destinationConfig.getType()) {
				case 0:
					destination = new Queue(destinationName,destinationID);
					break;
				case 1:
					destination = new Topic(
							destinationName,destinationID);
					break;
				default:
					m_service_context.getLogService().warning("JMSServerInstance.bindDestination", 
							new StringBuffer().append("Unknown Destinationtype ").append(destinationConfig.getType()).toString());
				}

				if (destination != null) {
					destination.setInstanceName(m_instance_name);
					jndi.bind(contextName, destination);
					JMSConstants.TRACER.infoT(new StringBuffer().append(
							"JMSServerInstance.bindDestinations: Bound Destination ").append(contextName)
							.toString());
				}
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Lock owner only; a failure to fetch one destination's MBean is logged and the loop continues
	 * with the next name.
	 */
	private void bindDestinations(JMSServerInstanceMBean instance_info)
			throws JMSException {
		if (getContainer().getFrame().isLockOwner()) { //nur der lockowner
														// definiert die
														// Destinations innerhalb
														// eines Clusters
			String[] destinationNames = instance_info.getDestinationNames();

			for (int i = 0; i < destinationNames.length; ++i) {
				try {
					DestinationMBean destinationConfig = instance_info
										.getDestination(destinationNames[i]);

					// bind destination
					bindDestination(destinationConfig,destinationNames[i]);

				} catch (JMSException ex) {
					logException(ex);
				}
			}
		}
	}

	/**
	 * Marks every durable subscription of every configured topic inactive and saves each one with
	 * its own applyChanges call. A JMSException is logged and processing moves to the next topic,
	 * so the remaining subscriptions of that topic stay unchanged.
	 */
	private void inactivateDurableSubscriptions(
			JMSServerInstanceMBean instance_info) throws JMSException {
		if (getContainer().getFrame().isLockOwner()) { //nur der lockowner
														// definiert die
														// Destinations innerhalb
														// eines Clusters
			// get all Topics out ot configinfo
			String[] topicNames = instance_info.getTopicNames();

			for (int i = 0; i < topicNames.length; i++) {
				try {
					// get the MBean of the topic
					TopicMBean topic_bean = (TopicMBean) instance_info
							.getDestination(topicNames[i]);
					DurableSubscriptionMBean[] subscriptions = topic_bean
							.getDurableSubscriptions();

					for (int j = 0; j < subscriptions.length; j++) {
						subscriptions[j].setIsActive(false);
						subscriptions[j].applyChanges();
					}

				} catch (JMSException ex) {
					logException(ex);
				}
			} // for
		}

	}

	/**
	 * Queue MBeans map to "jmsqueues/<instance>/<name>" and topic MBeans to
	 * "jmstopics/<instance>/<name>"; any other MBean type yields null. Example: instance "default"
	 * and queue "Orders" give "jmsqueues/default/Orders".
	 */
	private String createContextName(DestinationMBean destinationConfig,
			String destinationName) {
		String contextName = null;
		if (destinationConfig instanceof QueueMBean) {
			contextName = new StringBuffer().append("jmsqueues/").append(
					m_instance_name).append("/").append(destinationName)
					.toString();
		} else if (destinationConfig instanceof TopicMBean) {
			contextName = new StringBuffer().append("jmstopics/")
					.append(m_instance_name).append("/").append(
							destinationName).toString();
		}
		return contextName;
	}

	/**
	 * Uses the same name layout as binding, so the unbind hits the entry created by
	 * bindDestination; failures are only logged.
	 */
	private void unbindDestination(DestinationMBean destinationConfig,
			String destinationName) {
		try {
			// create Name of the queue

			String contextName = createContextName(destinationConfig,
					destinationName);

			jndi.unbind(contextName);

		} catch (Exception ex) {
			// just log it
			logException(ex);
		}
	}

	/**
	 * Registers a runtime security resource of queue or topic kind for the destination; failures
	 * are logged, not thrown.
	 */
	private void addSecurityResource(String destination_name, boolean is_queue) {
		try {
			m_security_service.createRuntimeResource(destination_name, is_queue);
		} catch (JMSException e) {
			logException(e);
		}
	}

	/**
	 * Counterpart of addSecurityResource; the same is_queue flag must be passed so the matching
	 * kind is removed.
	 */
	private void removeSecurityResource(String destination_name,
			boolean is_queue) {
		try {
			this.m_security_service.removeRuntimeResource(destination_name,
					is_queue);
		} catch (JMSException e) {
			logException(e);
		}
	}

	/**
	 * Looks the subcontext up first and creates it only on NameNotFoundException, so an existing
	 * subcontext is reused; any other naming error is logged.
	 */
	private void createConnectionFactoryContext() {
		try {
			try {
				jndi.getFactoriesContext().lookup(m_instance_name);
			} catch (NameNotFoundException ex) {
				// Context does not exist -> create it
				jndi.getFactoriesContext().createSubcontext(m_instance_name);
			}
		} catch (NamingException ex) {
			logException(ex);
		}
	}

	/**
	 * Queue and topic subcontexts are handled in separate try blocks, so a failure on the queue
	 * side does not stop the topic subcontext from being created.
	 */
	private void createDestinationContexts() {
		try {
			try {
				jndi.getQueuesContext().lookup(m_instance_name);
			} catch (NameNotFoundException ex) {
				// Context does not exist -> create it
				jndi.getQueuesContext().createSubcontext(m_instance_name);
			}
		} catch (NamingException ex) {
			logException(ex);
		}

		try {
			try {
				jndi.getTopicsContext().lookup(m_instance_name);
			} catch (NameNotFoundException ex) {
				// Context does not exist -> create it
				jndi.getTopicsContext().createSubcontext(m_instance_name);
			}
		} catch (NamingException ex) {
			logException(ex);
		}
	}

	/**
	 * Copies every service property whose value is non-null and non-empty into the instance MBean,
	 * then commits all of them with a single applyChanges. Example: {a="1", b=""} sets only a.
	 */
	private void setServerPropertiesFromPropertyFile(
			JMSServerInstanceMBean instance) throws JMSException {
		Properties props = ((com.sap.engine.frame.ServiceContext) m_server_container.getFrame().getEnvironment()).getServiceState().getProperties();

		// get all the properties and set them to the
		// server config
		String key, value;
		for (Enumeration keys = props.propertyNames(); keys.hasMoreElements(); ) {
			key =  (String) keys.nextElement();
			value = props.getProperty(key);

			if (value != null &&  !value.equals("")) {
				instance.setProperty(key, value);
			}
		}
		instance.applyChanges();
	}

	/**
	 * Requires m_service_context, so it can only be used between construction and the end of stop.
	 */
	private final void logException(Throwable ex) {
		m_service_context.getLogService().exception(log_component_name, ex);
	}
	
	/**
	 * Unlike the other service fields, this reference is not cleared by stop.
	 */
	public RegistryServiceImpl getRegistryService() {
		return m_registry_service;
	}
	
	public DestinationContainer getDestinationContainer() {
		return m_destination_container;
	}

}
