/*
 * Keeps the registry of destination, producer, consumer and browser contexts for one JMS server
 * instance, and creates new ones. Destination contexts are cached in a name map and an ID map that
 * are updated together under the shared lock. On a name miss, createDestinationContext reads the
 * destination from the configuration service, or creates it there, and registers the result.
 * Temporary queues and topics get generated names and are attached to their connection rather than
 * to these maps. Producer, consumer and browser contexts get 64-bit IDs from a JVM-wide counter
 * and live in separate maps, each guarded by its own monitor. setServiceContext must be called
 * before any method that reaches configuration.
 */
package com.sap.jms.server.service.impl;

import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.engine.lib.util.HashMapLongObject;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.server.ConnectionRegistry;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.impl.DestinationContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.service.ConfigurationService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;
import com.sap.jms.server.sessioncontainer.context.impl.BrowserContextImpl;
import com.sap.jms.server.sessioncontainer.context.impl.ConsumerContextImpl;
import com.sap.jms.server.sessioncontainer.context.impl.ProducerContextImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Implementation of RegistryService interface.
 * 
 * Register objects to DestinationServer using relevant Contexts.
 * Contexts contain relevant informations about objects and data structures
 * used for traversing quickly the content of DS.
 */
public class RegistryServiceImpl implements RegistryService {
	
	/**
	 * tracer and logger are used only in unregisterDestinationContext(String), which logs a
	 * warning when that unregistration fails.
	 */
	private static final Location tracer = Location.getLocation("com.sap.jms.server.service.impl.RegistryServiceImpl");
	private static final Category logger = Category.getCategory("/System/Server");
	
	/**
	 * Monitor for both destination maps. createDestinationContext holds it for its whole
	 * lookup-or-create sequence, so two threads asking this registry for the same missing name do
	 * not both build and register a context.
	 */
	Object lock = new Object();

	JMSServerInstance m_instance;
	ConnectionRegistry m_connection_registry;
	
	/*
	 * Data structures stored inside the registry.
	 * Maps of destinations sorted by name and ID accordingly.
	 */
	HashMapObjectObject m_destination_name_map = new HashMapObjectObject();
	/**
	 * Keyed by DestinationContext.getID(). The register and unregister methods keep it in step
	 * with the name map, and it is the map checked for duplicates and enumerated by
	 * getDestinationContexts and clear.
	 */
	HashMapIntObject m_destination_id_map = new HashMapIntObject();
	
	/*
	 * Maps of messaging contexts used on this node.
	 */
	HashMapLongObject m_producer_id_map = new HashMapLongObject();
	HashMapLongObject m_consumer_id_map = new HashMapLongObject();
	HashMapLongObject m_browser_id_map = new HashMapLongObject();
	
	/**
	 * Registered producer contexts, keyed by their createUID value. This map and the consumer and
	 * browser maps below each serve as their own lock, separate from lock.
	 */
	HashMapLongObject m_producer_contexts = new HashMapLongObject();
	HashMapLongObject m_consumer_contexts = new HashMapLongObject();
	HashMapLongObject m_browser_contexts = new HashMapLongObject();


	/**
	 * Set only through setServiceContext, not by the constructor. Until then, any method that asks
	 * it for configuration, logging or the cluster node ID fails with a NullPointerException.
	 */
	BaseServiceContext m_service_context;
	
	// Unique IDs for producer, consumer and browser contexts.
	static final Object UID_LOCK = new Object();
	/**
	 * Shared by every registry in the JVM and by temporary destination names, and guarded by
	 * UID_LOCK. It is pre-incremented, so the first value handed out is 1.
	 */
	static long uid = 0L;

	protected static long createUID(int base) {
		// The base goes into the upper 32 bits, a running counter into the lower ones.
		synchronized (UID_LOCK) {
			// Example: base 3 with uid moving from 6 to 7 gives (3 << 32) | 7 = 12884901888 + 7 =
			// 12884901895.
			return (((long)base) << 32) | ++uid;
		}
	}

	/**
	 * Stores only the instance and the connection registry; the service context comes later
	 * through setServiceContext.
	 */
	public RegistryServiceImpl(JMSServerInstance instance, ConnectionRegistry connection_registry) {
		m_instance = instance;
		m_connection_registry = connection_registry;
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.setServiceContext
	 */
	public void setServiceContext(BaseServiceContext service_context) {
		m_service_context = service_context;
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.getConnectionContexts
	 */
	public ConnectionContext[] getConnectionContexts() {
		// Returns the known connections of this JMS instance.
		return m_connection_registry.getConnectionContexts(m_instance);
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.getConnectionContext
	 */
	public ConnectionContext getConnectionContext(long connection_id) {
		// The connection registry is asked by connection ID alone; m_instance plays no part in
		// this lookup.
		return m_connection_registry.getConnectionContext(connection_id);		
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.getConnectionContext
	 */
	public ConnectionContext getConnectionContext(int cluster_node_id) {
		// The negated instance ID selects the connection of this JMS instance on that node.
		return m_connection_registry.get(cluster_node_id, -m_instance.getInstanceID());
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.createDestinationContext(String,byte)
	 */
	public DestinationContext createDestinationContext(String destination_name, byte type)
			throws InvalidDestinationException, JMSException {
		return createDestinationContext(destination_name, type, false);
	}
	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.createDestinationContext(String,byte,boolean)
	 */
	public DestinationContext createDestinationContext(String destination_name, byte type, boolean should_create)
			throws InvalidDestinationException, JMSException {
		// Everything below, including repository reads and writes, runs under lock, so other
		// lookups and registrations on this registry wait while a destination is being created.
		synchronized (lock) {

			// Used only in error messages; any type other than 0 is reported as a topic.
			String destination_type = (type == 0)
						? "queue"
						: "topic";

			// A cached context skips configuration entirely and goes straight to the type check at
			// the end.
			DestinationContext context = (DestinationContext)m_destination_name_map.get(destination_name);

			if (context == null) {

				ConfigurationService configuration_service = m_service_context.getConfigurationService();
				DestinationMBean info = null;

				try {
					// A JMSException here ends in NO_SUCH_DESTINATION when should_create is false;
					// otherwise info stays null and the destination is created below.
					info = configuration_service.getDestinationInfo(destination_name);
				} catch (JMSException ex) {
					info = null;					
					if (should_create == false) {
						m_service_context.getLogService().exception("com.sap.jms.server.service.impl.RegistryServiceImpl", ex);
						throw new JMSServerInvalidDestinationException(JMSExceptionEnum.NO_SUCH_DESTINATION, new Object[] { destination_name }, ex);
					}
				}

				// Also reached when getDestinationInfo returns null without throwing, in which
				// case the destination is created even when should_create is false.
				if (info == null) {
					JMSServerInstanceMBean server_instance = configuration_service.getInstanceInfo();

					// Race condition here: If two threads in on node are writing to
					// the JMS repository this could go wrong. So it is best to double
					// check if the resource exists after a failed creation attempt.
					try {
						if (type == 0) {
							// createTemporaryQueueContext and createTemporaryTopicContext call the
							// same creation methods with true instead of false.
							info = server_instance.createQueue(destination_name, false);
						} else {
							info = server_instance.createTopic(destination_name, false);
						}
						// The cluster node is set to this node, while the current node is the lock
						// owner's cluster ID from getCurrentNodeID; temporary destinations set
						// both to this node.
						info.setClusterNodeID(m_service_context.getClusterNodeID());
						info.setCurrentNodeID(getCurrentNodeID());
						info.applyChanges(true);
					} catch (JMSException ex) {
						// A failed creation does not fail the call. Any partly built MBean is
						// unregistered and the destination is read back from configuration; only a
						// failure of that recovery is thrown as INTERNAL, wrapping the original
						// creation error.
						try {
							if (info != null) {
								info.unregister();
							}
							info = configuration_service.getDestinationInfo(destination_name);
						} catch (Exception ex2) {
							throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
						}
					} catch (Exception ex) {
						// Non-JMS failures during creation, such as runtime exceptions from the
						// MBean calls, get no read-back and become INTERNAL.
						throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
					}
				}
				
				// Check if it is of the correct type
				if (type != info.getType()) {
					// A name whose configured type differs from the requested type fails here,
					// before any context is built or registered, so nothing is cached under the
					// wrong type.
					throw new JMSServerException(JMSExceptionEnum.DESTINATION_NOT_FORM_THAT_TYPE, new Object[] { destination_name, destination_type });
				}

				// Create destination context
				context = new DestinationContextImpl(this, info);

				// Register context
				registerDestinationContext(context);
			}

			// This second check also covers contexts that came from the cache. A cached queue
			// asked for with type 1, or a cached topic asked for with type 0, fails here even
			// though the first check was skipped.
			if (	(context.isQueue() && type!=0) ||
					(context.isTopic() && type!=1) ) {
				throw new JMSServerException(JMSExceptionEnum.DESTINATION_NOT_FORM_THAT_TYPE, new Object[] { destination_name, destination_type });
			}
			
			return context;
		}
	}
	
	/*
	 * @see com.sap.jms.server.service.RegistryService.createTemporaryQueueContext
	 */
	public DestinationContext createTemporaryQueueContext(ConnectionContext connection_context)
			throws JMSException {

		// The name embeds the connection's unique ID, the time and a fresh counter value, so
		// repeated calls on one connection yield distinct names.
		String destination_name = createUniqueDestinationName(connection_context.getUniqueID(), true);
		
		ConfigurationService configuration_service = m_service_context.getConfigurationService();
		JMSServerInstanceMBean server_instance = configuration_service.getInstanceInfo();

		QueueMBean info = null;
		try {
			// Unlike createDestinationContext, this runs without lock and does not look for an
			// existing destination of that name.
			info = server_instance.createQueue(destination_name, true);
			info.setClusterNodeID(m_service_context.getClusterNodeID());
			info.setCurrentNodeID(m_service_context.getClusterNodeID());
			info.setConnectionID(connection_context.getUniqueID());
			info.applyChanges(true);
		} catch (Exception ex) {
			throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
		}

		// The new context is attached to the connection only. It is not put into this registry's
		// name or ID maps here, so getDestinationContext will not find it unless it is registered
		// separately.
		DestinationContext destination_context = new DestinationContextImpl(this, info);

		// Register on the local connection
		connection_context.registerDestinationContext(destination_context);
		
		return destination_context;
	}
		
	/*
	 * @see com.sap.jms.server.service.RegistryService.createTemporaryTopicContext
	 */
	public DestinationContext createTemporaryTopicContext(ConnectionContext connection_context)
			throws JMSException {

		// Same steps as createTemporaryQueueContext, but with the topic name prefix and a
		// TopicMBean.
		String destination_name = createUniqueDestinationName(connection_context.getUniqueID(), false);
		
		ConfigurationService configuration_service = m_service_context.getConfigurationService();
		JMSServerInstanceMBean server_instance = configuration_service.getInstanceInfo();

		TopicMBean info = null;
		try {
			info = server_instance.createTopic(destination_name, true);
			info.setClusterNodeID(m_service_context.getClusterNodeID());
			info.setCurrentNodeID(m_service_context.getClusterNodeID());
			info.setConnectionID(connection_context.getUniqueID());
			info.applyChanges(true);
		} catch (Exception ex) {
			throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
		}

		DestinationContext destination_context = new DestinationContextImpl(this, info);

		// Register on the local connection
		connection_context.registerDestinationContext(destination_context);
		
		return destination_context;
	}
		
	/*
	 *	@see com.sap.jms.server.service.RegistryService.registerDestinationContext
	 */
	public void registerDestinationContext(DestinationContext context)
			throws JMSException {
		synchronized (lock) {
			
			// A second context with an already registered ID is ignored: the first one stays, and
			// its name entry is not replaced.
			if (m_destination_id_map.containsKey(context.getID())) {
				return;
			}
			m_destination_id_map.put(context.getID(), context);
			m_destination_name_map.put(context.getName(), context);
		}
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.unregisterDestinationContext
	 */
	public void unregisterDestinationContext(DestinationContext context)
			throws InvalidDestinationException, JMSException {
		unregisterDestinationContext(context, true);
	}
	
	/**
	 * should_delete decides whether a temporary destination is also removed from the repository.
	 * The context overload passes true and the name overload passes false.
	 */
	private void unregisterDestinationContext(DestinationContext context, boolean should_delete)
			throws InvalidDestinationException, JMSException {
		// Quick return if there is nothing to do!
		if (context == null) {
			return;
		}

		synchronized (lock) {
			// Both entries are removed only if the ID is present, and the name entry is removed
			// under this context's own name.
			if (m_destination_id_map.containsKey(context.getID())) {
				m_destination_id_map.remove(context.getID());
				m_destination_name_map.remove(context.getName());
			}
		}
		
		// If the destination is temporary, destroy it in the repository!
		if (context.isTemporary() && should_delete) {
			ConfigurationService configuration_service = m_service_context.getConfigurationService();
			JMSServerInstanceMBean server_instance = configuration_service.getInstanceInfo();
			server_instance.removeDestination(context.getName());
		}
	}

	/*
	 * Unregisters the destination with the given name.
	 */
	public void unregisterDestinationContext(String destination_name) {
		try {
			// An unknown name throws here; the catch below logs it as a warning instead of passing
			// it to the caller.
			DestinationContext context = getDestinationContext(destination_name);
			unregisterDestinationContext(context, false);
		} catch (Exception e) {
			logger.warningT(tracer,"unregisterDestinationContext", "Could not unregiser destination context due to " + e.getMessage());
		}
	}
		
	/*
	 *	@see com.sap.jms.server.service.RegistryService.getDestinationContext
	 */
	public DestinationContext getDestinationContext(String destination_name)
			throws InvalidDestinationException, JMSException {
		DestinationContext context;
		// Only the map read is locked; the exception for an unknown name is built outside the
		// lock.
		synchronized (lock) {
			context = (DestinationContext)m_destination_name_map.get(destination_name);
		}
		if (context != null) {
			return context;
		}

		throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_NAME, new Object[] { destination_name });
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.getDestinationContext
	 */
	public DestinationContext getDestinationContext(int destination_id)
			throws InvalidDestinationException, JMSException {
		DestinationContext context;
		synchronized (lock) {
			context = (DestinationContext)m_destination_id_map.get(destination_id);
		}
		if (context != null) {
			return context;
		}

		throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] { new Integer(destination_id) });		
	}
	
	/*
	 * Returns the contexts of all registered destinations.
	 */
	public DestinationContext[] getDestinationContexts()
			throws JMSException {

		synchronized (lock) {

			// The array is sized and filled under the same lock, so its length matches the entries
			// enumerated. With no destinations it is empty.
			DestinationContext[] dc = new DestinationContext[m_destination_id_map.size()];
			int n=0;
			Enumeration e = m_destination_id_map.elements();
			while (e.hasMoreElements()) {
				dc[n++] = (DestinationContext)e.nextElement();
			}
			
			return dc;

			
		}

	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.createProducerContext
	 */
	public ProducerContext createProducerContext(DestinationContext destination_context)
			throws JMSException {

		// The context is only built, not registered; it appears in getProducerContexts only after
		// registerProducerContext. The upper 32 bits of its ID are this node's cluster node ID.
		ProducerContextImpl context = new ProducerContextImpl(createUID(m_service_context.getClusterNodeID()), destination_context);

		return context;
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.registerProducerContext
	 */
	public void registerProducerContext(ProducerContext producer_context)
			throws JMSException {
		synchronized (m_producer_contexts) {
			m_producer_contexts.put(producer_context.getID(), producer_context);
		}
	}
	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.unregisterProducerContext
	 */
	public void unregisterProducerContext(long producer_id)
			throws JMSException {
		synchronized (m_producer_contexts) {
			m_producer_contexts.remove(producer_id);
		}
	}

	/*
		 * Returns the contexts of all registered producers.
		 */
	public ProducerContext[] getProducerContexts()
			throws JMSException {

			synchronized (m_producer_contexts) {

				// A snapshot of the producers registered at this moment, built under the map's
				// monitor in the same way as getDestinationContexts.
				ProducerContext[] pc = new ProducerContext[m_producer_contexts.size()];
				int n=0;
				Enumeration e = m_producer_contexts.elements();
				while (e.hasMoreElements()) {
					pc[n++] = (ProducerContext)e.nextElement();
				}
				
				return pc;

				
			}

		}

	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.createConsumerContext
	 */
	public ConsumerContext createConsumerContext(DestinationContext destination_context)
			throws JMSException {
		
		// As with producers, the new consumer is not registered here; registerConsumerContext
		// makes it reachable through getConsumerContext.
		ConsumerContextImpl context = new ConsumerContextImpl(createUID(m_service_context.getClusterNodeID()), destination_context);

		return context;
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.registerConsumerContext
	 */
	public void registerConsumerContext(ConsumerContext consumer_context)
			throws JMSException {
		synchronized (m_consumer_contexts) {
			m_consumer_contexts.put(consumer_context.getID(), consumer_context);
		}
	}
	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.unregisterConsumerContext
	 */
	public void unregisterConsumerContext(long consumer_id)
			throws JMSException {
		synchronized (m_consumer_contexts) {
			m_consumer_contexts.remove(consumer_id);
		}
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.getConsumerContext
	 */
	public ConsumerContext getConsumerContext(long consumer_id) throws JMSException {
		// The key is the same createUID value the context was built with.
		return (ConsumerContext) m_consumer_contexts.get(consumer_id);
	}
	
	/*
		 * Returns the contexts of all registered consumers.
		 */
	public ConsumerContext[] getConsumerContexts()
			throws JMSException {

			synchronized (m_consumer_contexts) {

				ConsumerContext[] cc = new ConsumerContext[m_consumer_contexts.size()];
				int n=0;
				Enumeration e = m_consumer_contexts.elements();
				while (e.hasMoreElements()) {
					cc[n++] = (ConsumerContext)e.nextElement();
				}
				
				return cc;

				
			}

		}

	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.createBrowserContext
	 */
	public BrowserContext createBrowserContext(DestinationContext destination_context)
			throws JMSException {
		
		// Browser IDs come from the same counter as producer and consumer IDs, so their low 32
		// bits differ across all three kinds of context.
		BrowserContextImpl context = new BrowserContextImpl(createUID(m_service_context.getClusterNodeID()), destination_context);

		return context;
	}

	/*
	 *	@see com.sap.jms.server.service.RegistryService.registerBrowserContext
	 */
	public void registerBrowserContext(BrowserContext browser_context)
			throws JMSException {
		synchronized (m_browser_contexts) {
			m_browser_contexts.put(browser_context.getID(), browser_context);
		}
	}
	
	/*
	 *	@see com.sap.jms.server.service.RegistryService.unregisterBrowserContext
	 */
	public void unregisterBrowserContext(long browser_id)
			throws JMSException {
		synchronized (m_browser_contexts) {
			m_browser_contexts.remove(browser_id);
		}
	}

	/*
	 * @see com.sap.jms.server.service.RegistryService.getBrowserContext
	 */
	public BrowserContext getBrowserContext(long browser_id) throws JMSException {
		// Finds only browsers already passed to registerBrowserContext.
		return (BrowserContext) m_browser_contexts.get(browser_id);
	}
	
	/*
		 * Returns the contexts of all registered browsers.
		 */
	public BrowserContext[] getBrowserContexts()
			throws JMSException {

			synchronized (m_browser_contexts) {

				BrowserContext[] bc = new BrowserContext[m_browser_contexts.size()];
				int n=0;
				Enumeration e = m_browser_contexts.elements();
				while (e.hasMoreElements()) {
					bc[n++] = (BrowserContext)e.nextElement();
				}
				
				return bc;

				
			}

		}

	
	/**
	 * Example: client id 26 at time 255 with running number 5 gives "$$$SAPTMPQUEUE1a-ff-5$$$".
	 */
	private final String createUniqueDestinationName(long client_id, boolean is_queue) {
		StringBuffer sb = new StringBuffer();
		// Know that a temporary destination has a prefix!
		sb.append(is_queue ? "$$$SAPTMPQUEUE" : "$$$SAPTMPTOPIC");
		// The leading part is the unique client id
		sb.append(Long.toHexString(client_id));
		// Followed by a '-'
		sb.append('-');
		// Then the system time
		sb.append(Long.toHexString(System.currentTimeMillis()));
		// and a running number, so two names made in the same millisecond differ
		sb.append('-');
		// createUID(0) leaves the upper 32 bits zero, so this is the shared counter value itself.
		// Because that counter also numbers producers, consumers and browsers, successive
		// temporary names need not carry consecutive numbers.
		sb.append(Long.toHexString(createUID(0)));
		// ... followed by a closing tag!
		sb.append("$$$");
		return sb.toString();
	}

	public void clear() throws JMSException {
		// Only destination contexts are closed. The producer, consumer and browser maps, and the
		// destination maps themselves, are left unchanged.
		Object[] values = m_destination_id_map.getAllValues();
		if(values == null) {
			// When the map yields null, the method returns before the references below are
			// cleared.
			return;
		}
		for (int i = 0; i < values.length; i++) {
			DestinationContext context = (DestinationContext)values[i];
			context.close();
		}

		// After this, methods that reach the connection registry, service context or instance get
		// null references.
		m_connection_registry = null;
		m_service_context = null;
		m_instance = null;
	}

	private int getCurrentNodeID() throws JMSException {
		// createDestinationContext stores this value as the current node ID of each newly created
		// non-temporary destination.
		return m_instance.getContainer().getFrame().getLockOwnerClsuterID();
	}

}
