/*
 * Manages the configuration subtree of one server instance. Settings are entries read and written
 * through the ConfigurationObject helpers. Destinations, connection factories and durable
 * subscriptions are sub-configurations under named folders, and each call looks these folders up
 * again by full path. nextID hands out destination and subscription ids from counters stored on
 * the service root. Creating or removing a destination or factory sends a notification whose
 * source is this instance's proxy. Durable subscriptions are plain entries, with no notifications
 * and no MBeans.
 */
package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.configuration.ConnectionFactoryMBean;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Configuration of one server instance: a sub-configuration of the service's instances, named
 * after the instance, with the sub-configurations destinations, factories, durableSubscriptions
 * and security. Destination and subscription ids are drawn from counters of the service, so they
 * are unique across instances.
 */
public class JMSServerInstance extends ConfigurationObject implements JMSServerInstanceMBean {

	/**
	 * Folder names below this instance's configuration path. folder() resolves them freshly each
	 * time, so no handle is kept between calls.
	 */
	static final String DESTINATIONS = "destinations";
	static final String FACTORIES = "factories";
	static final String SUBSCRIPTIONS = "durableSubscriptions";
	static final String SECURITY = "security";

	static final String PROP_PERSIST_FACTORY_IMPL = "persistFactoryImpl";
	static final String PROP_LEASE_TIME = "leaseTime";
	/**
	 * The key string matches the per-subscription id key, but nextID reads and writes it on the
	 * service root, where it holds the last id handed out.
	 */
	private static final String PROP_SUBSCRIPTION_ID = "subscriptionID";

	JMSServerInstance(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, Configuration configuration, String name) {
		super(mbeanServer, factory, configuration, name);
	}

	protected Class getMBeanInterface() {
		return JMSServerInstanceMBean.class;
	}

	private Configuration folder(String name) {
		return configurationHandlerFactory.getConfiguration(getConfigurationPath() + "/" + name);
	}

	/**
	 * Sent by the destinations of this instance when their changes are applied.
	 */
	void sendDestinationNotification(String destinationName, Object destination, boolean created) throws JMSException {
		Object source = proxy();
		if (created) {
			sendNotification(new ConfigurationObjectCreated(source, nextSequenceNumber(), destinationName, destination));
		} else {
			sendNotification(new ConfigurationObjectChanged(source, nextSequenceNumber(), destinationName, destination));
		}
	}

	/**
	 * Takes the next value of a counter of the service.
	 */
	private int nextID(String counter) {
		Configuration service = configurationHandlerFactory.getConfiguration(JMSService.ROOT);
		// Reading, incrementing and writing back must stay under one lock. Otherwise two callers
		// locking the same root object could read the same last value and hand out the same id.
		synchronized (service) {
			Object last = service.getConfigEntry(counter);
			// With no entry yet the first id is 1; a stored 41 gives 42, which is written back and
			// returned. The destination and subscription counters are separate entries, so each
			// has its own sequence.
			int id = (last == null) ? 1 : ((Integer) last).intValue() + 1;
			service.modifyConfigEntry(counter, new Integer(id));
			return id;
		}
	}

	// ------------------------------ settings ------------------------------

	public boolean isStarted() {
		return getBoolean(PROP_STARTED, false);
	}

	public void setStarted(boolean isStarted) throws JMSException {
		setConfigurationEntity(PROP_STARTED, Boolean.valueOf(isStarted));
	}

	public byte getStartupMode() throws JMSException {
		// The setter stores a Byte; the getter reads it through getLong and narrows it back. It
		// falls back to STARTUP_ALWAYS when nothing is stored.
		return (byte) getLong(PROP_STARTUP_MODE, STARTUP_ALWAYS);
	}

	public void setStartupMode(byte startupMode) throws JMSException {
		setConfigurationEntity(PROP_STARTUP_MODE, new Byte(startupMode));
	}

	public String getInstanceName() {
		return name;
	}

	public byte getInstanceID() throws JMSException {
		// The cast expects the Byte that JMSService.createServerInstance stores; no default is
		// applied.
		return ((Byte) getConfigurationEntity(PROP_INSTANCE_ID)).byteValue();
	}

	/**
	 * Long.MAX_VALUE, the default, sets no limit.
	 */
	public long getMaxTotalDestinationBytes() throws JMSException {
		return getLong(PROP_MAX_TOTAL_DEST_BYTES, Long.MAX_VALUE);
	}

	public void setMaxTotalDestinationBytes(long maxTotalDestinationBytes) throws JMSException {
		setConfigurationEntity(PROP_MAX_TOTAL_DEST_BYTES, new Long(maxTotalDestinationBytes));
	}

	public void setAgentsThreadCount(int agentsThreadCount) throws JMSException {
		setConfigurationEntity(PROP_AGENT_THREAD_COUNT, new Integer(agentsThreadCount));
	}

	public int getAgentsThreadCount() throws JMSException {
		// The int settings are stored as Integer but read through getLong and narrowed with a
		// cast. Each falls back to its DEFAULT_ constant when unset.
		return (int) getLong(PROP_AGENT_THREAD_COUNT, DEFAULT_AGENTS_THREAD_COUNT);
	}

	public void setCleanUpServiceSleepInterval(long milis) throws JMSException {
		setConfigurationEntity(PROP_CLEAN_UP_SERVICE_SLEEP_INTERVAL, new Long(milis));
	}

	public long getCleanUpServiceSleepInterval() throws JMSException {
		return getLong(PROP_CLEAN_UP_SERVICE_SLEEP_INTERVAL, DEFAULT_CLEAN_UP_SERVICE_SLEEP_INTERVAL);
	}

	public void setMessageExpirationDelta(long milis) throws JMSException {
		setConfigurationEntity(PROP_MESSAGE_EXPIRATION_DELTA, new Long(milis));
	}

	public long getMessageExpirationDelta() throws JMSException {
		return getLong(PROP_MESSAGE_EXPIRATION_DELTA, DEFAULT_MESSAGE_EXPIRATION_DELTA);
	}

	public void setClientMemorySize(int sizeInBytes) throws JMSException {
		setConfigurationEntity(PROP_CLIENT_MEMORY_SIZE, new Integer(sizeInBytes));
	}

	public int getClientMemorySize() throws JMSException {
		return (int) getLong(PROP_CLIENT_MEMORY_SIZE, DEFAULT_CLIENT_MEMORY_SIZE);
	}

	public void setClientConsumerBuffer(int sizeInBytes) throws JMSException {
		setConfigurationEntity(PROP_CLIENT_CONSUMER_BUFFER, new Integer(sizeInBytes));
	}

	public void setCountLimitInMasterQueue(int messCount) throws JMSException {
		setConfigurationEntity(PROP_COUNT_LIMIT_IN_MASTER_QUEUE, new Integer(messCount));
	}

	public int getCountLimitInMasterQueue() throws JMSException {
		return (int) getLong(PROP_COUNT_LIMIT_IN_MASTER_QUEUE, DEFAULT_COUNT_LIMIT_IN_MASTER_QUEUE);
	}

	public void setSizeLimitInMasterQueue(int sizeInBytes) throws JMSException {
		setConfigurationEntity(PROP_SIZE_LIMIT_IN_MASTER_QUEUE, new Integer(sizeInBytes));
	}

	public int getSizeLimitInMasterQueue() throws JMSException {
		return (int) getLong(PROP_SIZE_LIMIT_IN_MASTER_QUEUE, DEFAULT_SIZE_LIMIT_IN_MASTER_QUEUE);
	}

	public void setFetchSizeOnStartupInMasterQueue(int messCount) throws JMSException {
		setConfigurationEntity(PROP_FETCH_SIZE_ON_STARTUP_IN_MASTER_QUEUE, new Integer(messCount));
	}

	public int getFetchSizeOnStartupInMasterQueue() throws JMSException {
		return (int) getLong(PROP_FETCH_SIZE_ON_STARTUP_IN_MASTER_QUEUE, DEFAULT_FETCH_SIZE_ON_STARTUP_IN_MASTER_QUEUE);
	}

	public void setMaxFetchSizeInMasterQueue(int messCount) throws JMSException {
		setConfigurationEntity(PROP_MAX_FETCH_SIZE_IN_MASTER_QUEUE, new Integer(messCount));
	}

	public int getMaxFetchSizeInMasterQueue() throws JMSException {
		return (int) getLong(PROP_MAX_FETCH_SIZE_IN_MASTER_QUEUE, DEFAULT_MAX_FETCH_SIZE_IN_MASTER_QUEUE);
	}

	public void setTransactionStorePath(String transactionStorePath) throws JMSException {
		setConfigurationEntity(PROP_TRANSACTION_STORE_PATH, transactionStorePath);
	}

	public String getTransactionStorePath() {
		return getString(PROP_TRANSACTION_STORE_PATH, DEFAULT_TRANSACTION_STORE_PATH);
	}

	/**
	 * Any name is taken; the getters read the known ones.
	 */
	public void setProperty(String propertyName, Object value) throws JMSException {
		// The value is stored as given. A getter for a known name later casts or converts it, so
		// it must be of a type that getter accepts.
		setConfigurationEntity(propertyName, value);
	}

	// ------------------------------ security ------------------------------

	public Configuration getSecurityInfoConfiguration() {
		// Returns the live sub-configuration, not a copy.
		return folder(SECURITY);
	}

	/**
	 * Changes to the security configuration are written to the tree at once, so there is nothing
	 * left to commit.
	 */
	public void commitSecurityInfoConfiguration() {
	}

	/**
	 * See commitSecurityInfoConfiguration: the tree keeps no open changes to drop.
	 */
	public void rollbackSecurityInfoConfiguration() {
	}

	// ------------------------------ destinations ------------------------------

	private String destinationsPath() {
		return getConfigurationPath() + "/" + DESTINATIONS;
	}

	private Destination loadDestination(String name) throws JMSException {
		// A null here means no destination of that name, which callers treat as not found.
		Configuration c = folder(DESTINATIONS).getSubConfiguration(name);
		if (c == null) {
			return null;
		}
		// A type byte of 0 builds a Queue and any other value builds a Topic. The entry must be a
		// Byte.
		if (((Byte) c.getConfigEntry(Destination.PROP_TYPE)).byteValue() == 0) {
			return new Queue(mbeanServer, configurationHandlerFactory, destinationsPath(), name, this);
		}
		return new Topic(mbeanServer, configurationHandlerFactory, destinationsPath(), name, this);
	}

	/**
	 * @return the destination, or null if there is none of that name
	 */
	public DestinationMBean getDestination(String name) throws JMSException {
		Destination destination = loadDestination(name);
		// The caller gets the registered proxy returned by register, cast to DestinationMBean,
		// rather than the Destination object.
		return destination == null ? null : (DestinationMBean) destination.register(false);
	}

	public String[] getDestinationNames() {
		return folder(DESTINATIONS).getAllSubConfigurationNames();
	}

	/**
	 * Adds the names and ids of the destinations of a type (0 queue, 1 topic, -1 both) to the
	 * lists, the id of names[i] at ids[i].
	 */
	private void collect(int type, ArrayList names, ArrayList ids) {
		Configuration destinations = folder(DESTINATIONS);
		String[] all = destinations.getAllSubConfigurationNames();
		for (int i = 0; i < all.length; i++) {
			Configuration c = destinations.getSubConfiguration(all[i]);
			// Sub-configurations that are null on lookup are skipped. A type of -1 accepts every
			// destination without reading its type entry.
			if (c != null && (type == -1 || ((Byte) c.getConfigEntry(Destination.PROP_TYPE)).byteValue() == type)) {
				names.add(all[i]);
				// Ids go in at the same index as their names; ids() and namesById later cast them
				// to Integer.
				ids.add(c.getConfigEntry(Destination.PROP_ID));
			}
		}
	}

	private String[] names(int type) {
		ArrayList names = new ArrayList();
		// The id list is discarded. names and ids each walk the folder separately.
		collect(type, names, new ArrayList());
		return (String[]) names.toArray(new String[names.size()]);
	}

	private int[] ids(int type) {
		ArrayList ids = new ArrayList();
		collect(type, new ArrayList(), ids);
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) ids.get(i)).intValue();
		}
		return result;
	}

	/**
	 * @param value the instance name if true, else the destination name
	 */
	HashMapIntObject namesById(int type, boolean value) {
		ArrayList names = new ArrayList();
		ArrayList ids = new ArrayList();
		collect(type, names, ids);
		HashMapIntObject map = new HashMapIntObject(names.size() + 1);
		for (int i = 0; i < names.size(); i++) {
			// For example, a queue "orders" with id 7 in instance "default" maps 7 to "default"
			// when value is true, and 7 to "orders" otherwise. JMSService merges these maps across
			// instances.
			map.put(((Integer) ids.get(i)).intValue(), value ? name : names.get(i));
		}
		return map;
	}

	public String[] getQueueNames() {
		return names(0);
	}

	public String[] getTopicNames() {
		return names(1);
	}

	public HashMapIntObject getQueueNamesById() {
		return namesById(0, false);
	}

	public HashMapIntObject getTopicNamesById() {
		return namesById(1, false);
	}

	public int[] getDestinationIDs() {
		return ids(-1);
	}

	public int[] getQueueIDs() {
		return ids(0);
	}

	public int[] getTopicIDs() {
		return ids(1);
	}

	/**
	 * Creates the queue; with temporary set it takes the settings of the queue template, if one
	 * is configured. Fails if the name is taken. The listeners hear of it when the new queue's
	 * changes are applied with applyChanges(true).
	 */
	public QueueMBean createQueue(String name, boolean temporary) throws JMSException {
		// The template is looked up only for temporary queues. A missing template, or a template
		// that is not a queue, fails the instanceof test and leads to a plain queue built with the
		// temporary flag.
		DestinationMBean template = temporary ? getDestination(QUEUE_TEMPLATE_NAME) : null;
		Queue queue;
		if (template instanceof QueueMBean) {
			// Both branches take a fresh id from the service destination counter before the queue
			// is built.
			queue = new Queue(mbeanServer, configurationHandlerFactory, destinationsPath(), name, nextID(PROP_DESTINATION_ID), (QueueMBean) template, this);
		} else {
			queue = new Queue(mbeanServer, configurationHandlerFactory, destinationsPath(), name, nextID(PROP_DESTINATION_ID), temporary, this);
		}
		// register(true) returns the proxy, which is what the caller receives.
		return (QueueMBean) queue.register(true);
	}

	/**
	 * Like createQueue, with the topic template.
	 */
	public TopicMBean createTopic(String name, boolean temporary) throws JMSException {
		DestinationMBean template = temporary ? getDestination(TOPIC_TEMPLATE_NAME) : null;
		Topic topic;
		if (template instanceof TopicMBean) {
			topic = new Topic(mbeanServer, configurationHandlerFactory, destinationsPath(), name, nextID(PROP_DESTINATION_ID), (TopicMBean) template, this);
		} else {
			topic = new Topic(mbeanServer, configurationHandlerFactory, destinationsPath(), name, nextID(PROP_DESTINATION_ID), temporary, this);
		}
		return (TopicMBean) topic.register(true);
	}

	/**
	 * Removes the destination, with the durable subscriptions of a topic, and tells the listeners.
	 * An unknown name is ignored.
	 */
	public void removeDestination(String name) throws JMSException {
		Destination destination = loadDestination(name);
		if (destination == null) {
			return;
		}
		// The proxy and id are read before anything is deleted, because the notification below
		// still needs them once the configuration is gone.
		Object bean = destination.proxy();
		int id = destination.getID();
		if (destination instanceof Topic) {
			// The topic's subscriptions are removed first. The cast holds because
			// getDurableSubscriptions(String) builds DurableSubscription objects.
			DurableSubscriptionMBean[] subscriptions = getDurableSubscriptions(name);
			for (int i = 0; i < subscriptions.length; i++) {
				unregisterDurableSubscription(((DurableSubscription) subscriptions[i]).getName());
			}
		}
		// The MBeans below the destination's path are unregistered before its configuration is
		// deleted.
		unregisterMBeans(destination.getConfigurationPath(), true);
		folder(DESTINATIONS).deleteSubConfiguration(name);
		sendNotification(new ConfigurationObjectDeleted(proxy(), nextSequenceNumber(), name, bean, id));
	}

	// ------------------------------ connection factories ------------------------------

	public ConnectionFactoryMBean createConnectionFactory(String cfName, byte contentType, String userName) throws JMSException {
		// A null result means the name already exists, which is reported as an error.
		Configuration c = folder(FACTORIES).createSubConfiguration(cfName);
		if (c == null) {
			throw new JMSException("Connection factory " + cfName + " exists already");
		}
		c.modifyConfigEntry(ConnectionFactory.PROP_TYPE, new Byte(contentType));
		c.modifyConfigEntry(ConnectionFactory.PROP_USER_NAME, userName);
		// The factory is returned and announced as a plain ConnectionFactory object; it is not
		// registered as an MBean here.
		ConnectionFactory factory = new ConnectionFactory(mbeanServer, configurationHandlerFactory, c, cfName);
		sendNotification(new ConfigurationObjectCreated(proxy(), nextSequenceNumber(), cfName, factory));
		return factory;
	}

	/**
	 * An unknown name is ignored.
	 */
	public void removeConnectionFactory(String cfName) throws JMSException {
		// Existence is checked by building a ConnectionFactory. The notification carries id 0,
		// since factories have no id entry.
		ConnectionFactoryMBean factory = getConnectionFactory(cfName);
		if (factory != null) {
			folder(FACTORIES).deleteSubConfiguration(cfName);
			sendNotification(new ConfigurationObjectDeleted(proxy(), nextSequenceNumber(), cfName, factory, 0));
		}
	}

	/**
	 * @return the factory, or null if there is none of that name
	 */
	public ConnectionFactoryMBean getConnectionFactory(String cfName) {
		Configuration c = folder(FACTORIES).getSubConfiguration(cfName);
		return c == null ? null : new ConnectionFactory(mbeanServer, configurationHandlerFactory, c, cfName);
	}

	public String[] getConnectionFactories() {
		return folder(FACTORIES).getAllSubConfigurationNames();
	}

	// ------------------------------ durable subscriptions ------------------------------

	/**
	 * Registers an inactive subscription, replacing one of the same name.
	 */
	DurableSubscriptionMBean registerDurableSubscription(String name, String selector, boolean noLocal,
		String destinationName, long connectionID, long consumerID) {
		Configuration subscriptions = folder(SUBSCRIPTIONS);
		Configuration c;
		// Delete and create happen under the folder's lock, so two registrations of the same name
		// on the same folder object do not interleave.
		synchronized (subscriptions) {
			subscriptions.deleteSubConfiguration(name);
			c = subscriptions.createSubConfiguration(name);
		}
		// Every registration takes a new id from the service counter, even when it replaces a
		// subscription of the same name.
		c.modifyConfigEntry(DurableSubscription.PROP_SUBSCRIPTION_ID, new Integer(getUniqueSubscriberID()));
		c.modifyConfigEntry(DurableSubscription.PROP_DESTINATION_NAME, destinationName);
		c.modifyConfigEntry(DurableSubscription.PROP_NO_LOCAL, Boolean.valueOf(noLocal));
		// A null selector leaves the entry out, and DurableSubscription reads the missing entry as
		// "".
		if (selector != null) {
			c.modifyConfigEntry(DurableSubscription.PROP_SELECTOR, selector);
		}
		c.modifyConfigEntry(DurableSubscription.PROP_CONNECTION_ID, new Long(connectionID));
		c.modifyConfigEntry(DurableSubscription.PROP_CONSUMER_ID, new Long(consumerID));
		// No notification is sent and no MBean is registered; the subscription exists only as
		// configuration.
		return new DurableSubscription(mbeanServer, configurationHandlerFactory, c, name);
	}

	/**
	 * @param destinationName the topic whose subscriptions are wanted, or null for all
	 */
	DurableSubscriptionMBean[] getDurableSubscriptions(String destinationName) {
		Configuration subscriptions = folder(SUBSCRIPTIONS);
		String[] names = subscriptions.getAllSubConfigurationNames();
		ArrayList result = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			Configuration c = subscriptions.getSubConfiguration(names[i]);
			// A subscription whose destination entry is missing never matches a given name, but it
			// is included when destinationName is null.
			if (c != null && (destinationName == null || destinationName.equals(c.getConfigEntry(DurableSubscription.PROP_DESTINATION_NAME)))) {
				result.add(new DurableSubscription(mbeanServer, configurationHandlerFactory, c, names[i]));
			}
		}
		return (DurableSubscriptionMBean[]) result.toArray(new DurableSubscriptionMBean[result.size()]);
	}

	public DurableSubscriptionMBean[] getDurableSubscriptions() {
		return getDurableSubscriptions(null);
	}

	/**
	 * @return the subscription, or null if there is none of that name
	 */
	public DurableSubscriptionMBean getDurableSubscription(String uniqueName) {
		Configuration c = folder(SUBSCRIPTIONS).getSubConfiguration(uniqueName);
		return c == null ? null : new DurableSubscription(mbeanServer, configurationHandlerFactory, c, uniqueName);
	}

	/**
	 * An unknown name is ignored.
	 */
	public void unregisterDurableSubscription(String uniqueName) {
		folder(SUBSCRIPTIONS).deleteSubConfiguration(uniqueName);
	}

	/**
	 * Looks through the other server instances for the durable subscription of the client, whose
	 * unique name is the client id followed by the subscriber id.
	 * @return the name of the instance that has it, or null
	 */
	public String checkTheRestForDurableSubscriber(String clientID, String subscriberID) {
		// The ids are joined with no separator: "client1" + "sub" and "client" + "1sub" both give
		// "client1sub".
		String uniqueName = clientID + subscriberID;
		Configuration instances = configurationHandlerFactory.getConfiguration(JMSService.INSTANCES_PATH);
		String[] names = instances.getAllSubConfigurationNames();
		for (int i = 0; i < names.length; i++) {
			Configuration instance = instances.getSubConfiguration(names[i]);
			Configuration subscriptions = (instance == null) ? null : instance.getSubConfiguration(SUBSCRIPTIONS);
			// This instance is skipped by name, as is any instance without a subscriptions folder.
			// The first match in listing order is returned.
			if (!names[i].equals(name) && subscriptions != null && subscriptions.getSubConfiguration(uniqueName) != null) {
				return names[i];
			}
		}
		return null;
	}

	public int getUniqueSubscriberID() {
		// Every call uses up one value of the service subscription counter.
		return nextID(PROP_SUBSCRIPTION_ID);
	}
}
