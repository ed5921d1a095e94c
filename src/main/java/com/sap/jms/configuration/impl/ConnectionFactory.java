package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.ConnectionFactoryMBean;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Configuration of one connection factory, a sub-configuration of the server instance's factories
 * named after the factory. The factory is bound under its name.
 */
public class ConnectionFactory extends ConfigurationObject implements ConnectionFactoryMBean {

	static final String PROP_TYPE = "type";
	static final String PROP_USER_NAME = "userName";

	ConnectionFactory(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, Configuration configuration, String name) {
		super(mbeanServer, factory, configuration, name);
	}

	protected Class getMBeanInterface() {
		return null;
	}

	public byte getType() throws JMSException {
		return ((Byte) getConfigurationEntity(PROP_TYPE)).byteValue();
	}

	public String getLookupName() {
		return name;
	}

	public String getUserName() {
		return getString(PROP_USER_NAME, null);
	}
}
