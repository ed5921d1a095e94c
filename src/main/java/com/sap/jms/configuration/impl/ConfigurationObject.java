package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.ChangedNotification;
import com.sap.jms.configuration.jmx.JMSMBeanProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jms.JMSException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardEmitterMBean;

/**
 * Base of the configuration objects. Each one keeps its values as entries of one node of the
 * configuration tree. Set values wait in a pending map, where the getters already see them, until
 * applyChanges writes them into the node. Objects with an MBean interface are registered in the
 * MBean server under a name made of their configuration path; the callers get proxies that reach
 * the registered object through the MBean server, so all of them share its listeners, and a
 * proxy works again once its path is registered anew.
 */
public abstract class ConfigurationObject extends NotificationBroadcasterSupport {

	static final String DOMAIN = "com.sap.jms.configuration";

	private static long sequence = 0;

	protected MBeanServer mbeanServer;

	protected ConfigurationHandlerFactory configurationHandlerFactory;

	protected Configuration configuration;

	private String configurationPath;

	/**
	 * Name of the object within its parent, e.g. the destination or instance name.
	 */
	protected String name;

	private Map pending = new HashMap();

	/**
	 * The listeners attached, as often as they are attached.
	 */
	private List listeners = new ArrayList();

	protected ConfigurationObject(MBeanServer mbeanServer, ConfigurationHandlerFactory factory,
			Configuration configuration, String name) {
		this.mbeanServer = mbeanServer;
		this.name = name;
		this.configurationHandlerFactory = factory;
		this.configuration = configuration;
		this.configurationPath = configuration.getPath();
	}

	/**
	 * @return the interface the object is registered with, or null for objects that are not
	 * registered
	 */
	protected abstract Class getMBeanInterface();

	public String getConfigurationPath() {
		return configurationPath;
	}

	static synchronized long nextSequenceNumber() {
		return ++sequence;
	}

	// ------------------------------ values ------------------------------

	/**
	 * @return the pending or stored value, or null if there is none
	 */
	protected synchronized Object getEntity(String key) {
		return pending.containsKey(key) ? pending.get(key) : configuration.getConfigEntry(key);
	}

	public Object getConfigurationEntity(String key) throws JMSException {
		Object value = getEntity(key);
		if (value == null) {
			throw new JMSException("No value " + key + " in configuration " + configurationPath);
		}
		return value;
	}

	public void setConfigurationEntity(String key, Object value) throws JMSException {
		synchronized (this) {
			pending.put(key, value);
		}
		sendNotification(new ChangedNotification(this, nextSequenceNumber(), key));
	}

	/**
	 * Values may be stored as numbers or, when set through service properties, as strings.
	 */
	protected long getLong(String key, long defaultValue) throws JMSException {
		Object value = getEntity(key);
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new JMSException("Value " + key + " in configuration " + configurationPath + " is no number: " + value);
		}
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		Object value = getEntity(key);
		return value == null ? defaultValue : Boolean.valueOf(value.toString().trim()).booleanValue();
	}

	protected String getString(String key, String defaultValue) {
		Object value = getEntity(key);
		return value == null ? defaultValue : value.toString();
	}

	public void applyChanges() throws JMSException {
		synchronized (this) {
			for (Iterator i = pending.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry) i.next();
				configuration.modifyConfigEntry((String) entry.getKey(), entry.getValue());
			}
			pending.clear();
		}
		sendNotification();
	}

	/**
	 * Tells the listeners of this object that its changes were applied.
	 */
	protected void sendNotification() throws JMSException {
		Object source = proxy();
		sendNotification(new ConfigurationObjectChanged(source, nextSequenceNumber(), name, source));
	}

	// ------------------------------ MBean server ------------------------------

	static ObjectName toObjectName(String path) throws JMSException {
		try {
			return new ObjectName(DOMAIN, "path", ObjectName.quote(path));
		} catch (JMException e) {
			throw linked("Invalid configuration path " + path, e);
		}
	}

	public boolean isMBeanRegistered(String path) throws JMSException {
		return mbeanServer.isRegistered(toObjectName(path));
	}

	public ObjectName lookupMBean(String path) throws JMSException {
		ObjectName name = toObjectName(path);
		if (!mbeanServer.isRegistered(name)) {
			throw new JMSException("No MBean is registered for configuration " + path);
		}
		return name;
	}

	/**
	 * @return what callers get for this object: a proxy of the registered MBean, or the object
	 * itself if it is not registered
	 */
	protected Object proxy() throws JMSException {
		if (getMBeanInterface() == null) {
			return this;
		}
		return JMSMBeanProxy.newProxy(mbeanServer, toObjectName(configurationPath), getMBeanInterface());
	}

	/**
	 * The registered objects: MBean server to (configuration path to object).
	 */
	private static Map registry = new WeakHashMap();

	private static Map registered(MBeanServer mbeanServer) {
		Map objects = (Map) registry.get(mbeanServer);
		if (objects == null) {
			objects = new HashMap();
			registry.put(mbeanServer, objects);
		}
		return objects;
	}

	/**
	 * Registers this object unless an object for the same path is registered already; with
	 * replace set, that one is unregistered first.
	 * @return the proxy of the registered object
	 */
	protected Object register(boolean replace) throws JMSException {
		ObjectName name = toObjectName(configurationPath);
		try {
			synchronized (registry) {
				if (replace && mbeanServer.isRegistered(name)) {
					mbeanServer.unregisterMBean(name);
				}
				if (!mbeanServer.isRegistered(name)) {
					mbeanServer.registerMBean(new Registration(this, getMBeanInterface()), name);
					registered(mbeanServer).put(configurationPath, this);
				}
			}
		} catch (JMException e) {
			throw linked("Could not register configuration " + configurationPath, e);
		}
		return proxy();
	}

	/**
	 * Unregisters the MBean and those below it, unless listeners are still attached to it: the
	 * MBean server may be shared by the nodes of the host, and another node still uses the bean.
	 */
	public void unregister() throws JMSException {
		unregisterMBeans(configurationPath, false);
	}

	/**
	 * Unregisters the MBeans of the path and below it. Without force nothing is done while
	 * listeners are attached to the MBean of the path.
	 */
	protected void unregisterMBeans(String path, boolean force) throws JMSException {
		try {
			synchronized (registry) {
				Map objects = registered(mbeanServer);
				ConfigurationObject object = (ConfigurationObject) objects.get(path);
				if (!force && object != null && object.hasListeners()) {
					return;
				}
				for (Iterator i = objects.keySet().iterator(); i.hasNext(); ) {
					String registeredPath = (String) i.next();
					if (registeredPath.equals(path) || registeredPath.startsWith(path + "/")) {
						i.remove();
						ObjectName name = toObjectName(registeredPath);
						if (mbeanServer.isRegistered(name)) {
							mbeanServer.unregisterMBean(name);
						}
					}
				}
			}
		} catch (JMException e) {
			throw linked("Could not unregister configuration " + path, e);
		}
	}

	private boolean hasListeners() {
		synchronized (listeners) {
			return !listeners.isEmpty();
		}
	}

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		super.addNotificationListener(listener, filter, handback);
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		super.removeNotificationListener(listener);
		synchronized (listeners) {
			while (listeners.remove(listener)) {
			}
		}
	}

	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		super.removeNotificationListener(listener, filter, handback);
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	static JMSException linked(String reason, Exception e) {
		JMSException jmse = new JMSException(reason + ": " + e);
		jmse.setLinkedException(e);
		return jmse;
	}

	/**
	 * The registered form of a configuration object. Besides attributes it takes every method of
	 * the MBean interface as an operation, getters and setters included, because the proxies
	 * call all methods through MBeanServer.invoke.
	 */
	private static class Registration extends StandardEmitterMBean {

		Registration(ConfigurationObject object, Class mbeanInterface) throws NotCompliantMBeanException {
			super(object, mbeanInterface, (NotificationEmitter) object);
		}

		public Object invoke(String operation, Object[] params, String[] signature)
				throws MBeanException, ReflectionException {
			Method[] methods = getMBeanInterface().getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(operation) && matches(methods[i].getParameterTypes(), signature)) {
					try {
						return methods[i].invoke(getImplementation(), params);
					} catch (InvocationTargetException e) {
						Throwable t = e.getTargetException();
						if (t instanceof Error) {
							throw (Error) t;
						}
						throw new MBeanException((Exception) t);
					} catch (IllegalAccessException e) {
						throw new ReflectionException(e);
					}
				}
			}
			throw new ReflectionException(new NoSuchMethodException(operation));
		}

		private static boolean matches(Class[] types, String[] signature) {
			int length = (signature == null) ? 0 : signature.length;
			if (types.length != length) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (!types[i].getName().equals(signature[i])) {
					return false;
				}
			}
			return true;
		}
	}
}
