package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Configuration of the JMS service: the root configuration ROOT, holding the lock owner and the
 * id counters, with one sub-configuration per server instance below INSTANCES.
 */
public class JMSService extends ConfigurationObject implements JMSServiceMBean {

	public static final String ROOT = "jms_provider";

	static final String INSTANCES = "instances";

	static final String INSTANCES_PATH = ROOT + "/" + INSTANCES;

	/** The service properties: a new server instance starts from them. */
	private final Properties properties;

	public JMSService(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, Properties properties) {
		super(mbeanServer, factory, factory.getConfiguration(ROOT), ROOT);
		this.properties = properties;
	}

	protected Class getMBeanInterface() {
		return JMSServiceMBean.class;
	}

	/**
	 * Registers the service unless it is registered already.
	 * @return the proxy of the registered service
	 */
	public JMSServiceMBean register() throws JMSException {
		return (JMSServiceMBean) register(false);
	}

	private Configuration instances() {
		return configurationHandlerFactory.getConfiguration(INSTANCES_PATH);
	}

	/**
	 * Creates the instance with the next free id (1 to 127) and tells the listeners.
	 */
	public JMSServerInstanceMBean createServerInstance(String serviceName, boolean isClustered, String persistFactoryImpl,
		long leaseTime) throws JMSException {
		Configuration instances = instances();
		Configuration c;
		synchronized (instances) {
			int id = 0;
			String[] names = instances.getAllSubConfigurationNames();
			for (int i = 0; i < names.length; i++) {
				Configuration other = instances.getSubConfiguration(names[i]);
				id = Math.max(id, ((Byte) other.getConfigEntry(JMSServerInstanceMBean.PROP_INSTANCE_ID)).byteValue());
			}
			if (id == Byte.MAX_VALUE) {
				throw new JMSException("No free server instance id");
			}
			c = instances.createSubConfiguration(serviceName);
			if (c == null) {
				throw new JMSException("Server instance " + serviceName + " exists already");
			}
			c.modifyConfigEntry(JMSServerInstanceMBean.PROP_INSTANCE_ID, new Byte((byte) (id + 1)));
		}
		c.modifyConfigEntry(JMSServerInstanceMBean.PROP_INSTANCE_NAME, serviceName);
		c.modifyConfigEntry(JMSServerInstanceMBean.PROP_CLUSTERED, Boolean.valueOf(isClustered));
		c.modifyConfigEntry(JMSServerInstance.PROP_PERSIST_FACTORY_IMPL, persistFactoryImpl);
		c.modifyConfigEntry(JMSServerInstance.PROP_LEASE_TIME, new Long(leaseTime));
		// non-empty ones, as a starting instance takes them over (com.sap.jms.server.JMSServerInstance)
		for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (properties.getProperty(key).length() > 0) {
				c.modifyConfigEntry(key, properties.getProperty(key));
			}
		}
		Object instance = new JMSServerInstance(mbeanServer, configurationHandlerFactory, c, serviceName).register(true);
		sendNotification(new ConfigurationObjectCreated(proxy(), nextSequenceNumber(), serviceName, instance));
		return (JMSServerInstanceMBean) instance;
	}

	/**
	 * Removes the instance with everything configured for it and tells the listeners. An unknown
	 * name is ignored.
	 */
	public void removeServerInstance(String serviceName) throws JMSException {
		JMSServerInstanceMBean instance = getServerInstance(serviceName);
		if (instance != null) {
			int id = instance.getInstanceID();
			unregisterMBeans(instancePath(serviceName), true);
			instances().deleteSubConfiguration(serviceName);
			sendNotification(new ConfigurationObjectDeleted(proxy(), nextSequenceNumber(), serviceName, instance, id));
		}
	}

	static String instancePath(String instanceName) {
		return INSTANCES_PATH + "/" + instanceName;
	}

	/**
	 * @return the instance, or null if there is none of that name
	 */
	public JMSServerInstanceMBean getServerInstance(String instanceName) throws JMSException {
		Configuration c = instances().getSubConfiguration(instanceName);
		if (c == null) {
			return null;
		}
		return (JMSServerInstanceMBean) new JMSServerInstance(mbeanServer, configurationHandlerFactory, c, instanceName).register(false);
	}

	public JMSServerInstanceMBean[] getServerInstances() throws JMSException {
		String[] names = getServerInstanceNames();
		JMSServerInstanceMBean[] result = new JMSServerInstanceMBean[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = getServerInstance(names[i]);
		}
		return result;
	}

	public JMSServerInstanceMBean getDefaultServerInstance() throws JMSException {
		return getServerInstance("default");
	}

	public String[] getServerInstanceNames() {
		return instances().getAllSubConfigurationNames();
	}

	public void setLockOwnerClusterId(int lockOwnerClusterId) throws JMSException {
		setConfigurationEntity(PROP_LOCK_OWNER_ID, new Integer(lockOwnerClusterId));
	}

	/**
	 * 0, the default, names no node.
	 */
	public int getLockOwnerClusterId() throws JMSException {
		return (int) getLong(PROP_LOCK_OWNER_ID, 0);
	}

	public void setLockLastLease(long lockLastLease) throws JMSException {
		setConfigurationEntity(PROP_LOCK_LAST_LEASE, new Long(lockLastLease));
	}

	public long getLockLastLease() throws JMSException {
		return getLong(PROP_LOCK_LAST_LEASE, 0);
	}

	/**
	 * @param type 0 for queues, 1 for topics
	 * @param value the instance name if true, else the destination name
	 */
	private HashMapIntObject namesById(int type, boolean value) {
		HashMapIntObject result = new HashMapIntObject();
		String[] names = getServerInstanceNames();
		for (int i = 0; i < names.length; i++) {
			Configuration c = instances().getSubConfiguration(names[i]);
			if (c != null) {
				HashMapIntObject map = new JMSServerInstance(mbeanServer, configurationHandlerFactory, c, names[i]).namesById(type, value);
				int[] ids = map.getAllKeys();
				for (int j = 0; j < ids.length; j++) {
					result.put(ids[j], map.get(ids[j]));
				}
			}
		}
		return result;
	}

	public HashMapIntObject getQueueNamesById() {
		return namesById(0, false);
	}

	public HashMapIntObject getInstanceNamesByQueueId() {
		return namesById(0, true);
	}

	public HashMapIntObject getTopicNamesById() {
		return namesById(1, false);
	}

	public HashMapIntObject getInstanceNamesByTopicId() {
		return namesById(1, true);
	}

	/**
	 * Unregisters the MBeans of the instances that no listener uses any more, with everything below
	 * them; the service's own MBean goes with unregister().
	 */
	public void stop() throws JMSException {
		String[] names = getServerInstanceNames();
		for (int i = 0; i < names.length; i++) {
			unregisterMBeans(instancePath(names[i]), false);
		}
	}
}
