package com.sap.jms.configuration;

import javax.jms.JMSException;

/**
 * Base of the configuration management beans.
 */
public interface Configurable {

	/**
	 * Writes the values set since the last call into the configuration and tells the listeners.
	 */
	public void applyChanges() throws JMSException;

	/**
	 * Removes the bean, and the beans below it, from the MBean server. The configuration stays.
	 */
	public void unregister() throws JMSException;
}
