package com.sap.jms.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.impl.JMSService;

import java.util.Properties;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Entry point of the configuration layer.
 */
public class ConfigurationRepositoryFactory {

	/**
	 * Returns the service configuration kept by the configuration store, registering its bean in
	 * the MBean server unless that was done already. All beans handed out for the same store and
	 * MBean server share the registered objects and their listeners.
	 * @param properties the service properties, which a server instance created through it starts
	 * from
	 */
	public static JMSServiceMBean getJMSServiceInfo(ConfigurationHandlerFactory factory, Properties properties,
		MBeanServer mbeanServer) throws JMSException {
		return new JMSService(mbeanServer, factory, properties).register();
	}
}
