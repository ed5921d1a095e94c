package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.configuration.jmx.QueueMBeanProxy;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Configuration of a queue or topic: one sub-configuration, named after the destination, of the
 * configuration at configurationPath.
 */
public abstract class Destination extends ConfigurationObject implements DestinationMBean {

	static final String PROP_ID = "destinationID";
	static final String PROP_TYPE = "type";
	private static final String PROP_TEMPORARY = "isTemporary";
	private static final String PROP_CONNECTION_ID = "connectionID";
	private static final String PROP_CLUSTER_NODE_ID = "clusterNodeID";
	private static final String PROP_CURRENT_NODE_ID = "currentNodeID";
	private static final String PROP_INITIALIZED = "initialized";
	private static final String PROP_AGENT_KEEP_ALIVE_TIME = "agentKeepAliveTime";
	private static final String PROP_JMSX_DELIVERY_COUNT = "JMSXDeliveryCountEnabled";

	/**
	 * Longest string value stored as an entry; longer ones go to files.
	 */
	private static final int MAX_ENTITY_LENGTH = 2048;

	private static final String FILES = "files";

	/**
	 * The server instance the destination belongs to; its listeners hear of the destination's
	 * creation and changes.
	 */
	protected JMSServerInstance jmsServerInstance;

	/**
	 * Set by applyChanges(true) while its notification is sent.
	 */
	private boolean announceCreation = false;

	/**
	 * Loads an existing destination.
	 */
	public Destination(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, String configurationPath, String name)
		throws JMSException {
		super(mbeanServer, factory, existing(factory, configurationPath, name), name);
	}

	/**
	 * Creates a destination; fails if the name is taken.
	 */
	public Destination(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, String configurationPath, String name,
		int destinationID, byte type, boolean isTemporary) throws JMSException {
		super(mbeanServer, factory, created(factory, configurationPath, name), name);
		configuration.modifyConfigEntry(PROP_ID, new Integer(destinationID));
		configuration.modifyConfigEntry(PROP_TYPE, new Byte(type));
		configuration.modifyConfigEntry(PROP_TEMPORARY, Boolean.valueOf(isTemporary));
	}

	/**
	 * Creates a temporary destination that takes the agent settings of the template.
	 */
	public Destination(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, String configurationPath, String name,
		int destinationID, byte type, DestinationMBean template) throws JMSException {
		this(mbeanServer, factory, configurationPath, name, destinationID, type, true);
		setConfigurationEntity(PROP_AGENT_KEEP_ALIVE_TIME, new Integer(template.getAgentKeepAliveTime()));
		setConfigurationEntity(PROP_JMSX_DELIVERY_COUNT, Boolean.valueOf(template.isJMSXDeliveryCountEnabled()));
	}

	private static Configuration existing(ConfigurationHandlerFactory factory, String path, String name) throws JMSException {
		Configuration c = factory.getConfiguration(path).getSubConfiguration(name);
		if (c == null) {
			throw new JMSException("Destination " + name + " is not configured");
		}
		return c;
	}

	private static Configuration created(ConfigurationHandlerFactory factory, String path, String name) throws JMSException {
		Configuration c = factory.getConfiguration(path).createSubConfiguration(name);
		if (c == null) {
			throw new JMSException("Destination " + name + " exists already");
		}
		return c;
	}

	protected Class getMBeanInterface() {
		return (this instanceof QueueMBean) ? QueueMBean.class : TopicMBean.class;
	}

	protected Object proxy() throws JMSException {
		if (this instanceof QueueMBean) {
			return new QueueMBeanProxy(mbeanServer, toObjectName(getConfigurationPath()));
		}
		return super.proxy();
	}

	public int getID() throws JMSException {
		return ((Integer) getConfigurationEntity(PROP_ID)).intValue();
	}

	public String getName() {
		return name;
	}

	public byte getType() throws JMSException {
		return ((Byte) getConfigurationEntity(PROP_TYPE)).byteValue();
	}

	public boolean isTemporary() throws JMSException {
		return ((Boolean) getConfigurationEntity(PROP_TEMPORARY)).booleanValue();
	}

	public long getConnectionID() throws JMSException {
		return getLong(PROP_CONNECTION_ID, 0);
	}

	public void setConnectionID(long connectionID) throws JMSException {
		setConfigurationEntity(PROP_CONNECTION_ID, new Long(connectionID));
	}

	public int getClusterNodeID() throws JMSException {
		return (int) getLong(PROP_CLUSTER_NODE_ID, 0);
	}

	public void setClusterNodeID(int clusterNodeID) throws JMSException {
		setConfigurationEntity(PROP_CLUSTER_NODE_ID, new Integer(clusterNodeID));
	}

	public int getCurrentNodeID() throws JMSException {
		return (int) getLong(PROP_CURRENT_NODE_ID, 0);
	}

	public void setCurrentNodeID(int currentNodeID) throws JMSException {
		setConfigurationEntity(PROP_CURRENT_NODE_ID, new Integer(currentNodeID));
	}

	public boolean isInitialized() {
		return getBoolean(PROP_INITIALIZED, false);
	}

	public void setInitialized(boolean initialized) throws JMSException {
		setConfigurationEntity(PROP_INITIALIZED, Boolean.valueOf(initialized));
	}

	/**
	 * 0, the default, closes the agent as soon as its last consumer is gone.
	 */
	public int getAgentKeepAliveTime() throws JMSException {
		return (int) getLong(PROP_AGENT_KEEP_ALIVE_TIME, 0);
	}

	public boolean isJMSXDeliveryCountEnabled() {
		return getBoolean(PROP_JMSX_DELIVERY_COUNT, true);
	}

	public void applyChanges(boolean created) throws JMSException {
		announceCreation = created;
		try {
			applyChanges();
		} finally {
			announceCreation = false;
		}
	}

	public boolean isGreaterThanEntity(String value) {
		return value.length() > MAX_ENTITY_LENGTH;
	}

	public void setFile(String key, byte[] content) {
		configurationHandlerFactory.getConfiguration(getConfigurationPath() + "/" + FILES).modifyConfigEntry(key, content);
	}

	/**
	 * Queue overrides this to pass its own proxy type.
	 */
	protected void sendNotification() throws JMSException {
		if (isMBeanRegistered(getConfigurationPath())) {
			sendNotification(proxy());
		}
	}

	/**
	 * Tells the destination's listeners that its changes were applied, and the server instance's
	 * listeners that the destination was created or changed.
	 * @param proxy the destination as the listeners get it
	 */
	protected void sendNotification(Object proxy) throws JMSException {
		sendNotification(new ConfigurationObjectChanged(proxy, nextSequenceNumber(), name, proxy));
		jmsServerInstance.sendDestinationNotification(name, proxy, announceCreation);
	}
}
