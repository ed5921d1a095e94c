/*
 * Reads and writes the stored fields of one durable subscription through the ConfigurationObject
 * accessors, and compares a new subscribe request with what is stored.
 * JMSServerInstance.registerDurableSubscription writes these entries under the keys below. A
 * missing boolean reads as false and a missing connection or consumer id reads as 0.
 */
package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.DurableSubscriptionMBean;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * Configuration of one durable subscription, a sub-configuration of the server instance's
 * subscriptions named after the subscription.
 */
public class DurableSubscription extends ConfigurationObject implements DurableSubscriptionMBean {

	/**
	 * The selector entry is written only when a selector is given, so it can be absent while the
	 * other keys are present.
	 */
	static final String PROP_SUBSCRIPTION_ID = "subscriptionID";
	static final String PROP_DESTINATION_NAME = "destinationName";
	static final String PROP_NO_LOCAL = "noLocal";
	static final String PROP_SELECTOR = "selector";
	static final String PROP_ACTIVE = "active";
	static final String PROP_CONNECTION_ID = "connectionID";
	static final String PROP_CONSUMER_ID = "consumerID";

	DurableSubscription(MBeanServer mbeanServer, ConfigurationHandlerFactory factory, Configuration configuration, String name) {
		super(mbeanServer, factory, configuration, name);
	}

	protected Class getMBeanInterface() {
		return null;
	}

	String getName() {
		return name;
	}

	public int getSubscriptionID() throws JMSException {
		// The cast expects an Integer, which registerDurableSubscription stores from
		// getUniqueSubscriberID; no default is applied.
		return ((Integer) getConfigurationEntity(PROP_SUBSCRIPTION_ID)).intValue();
	}

	public String getDestinationName() throws JMSException {
		return (String) getConfigurationEntity(PROP_DESTINATION_NAME);
	}

	public boolean getNoLocal() {
		return getBoolean(PROP_NO_LOCAL, false);
	}

	public boolean isActive() {
		return getBoolean(PROP_ACTIVE, false);
	}

	public void setIsActive(boolean active) throws JMSException {
		setConfigurationEntity(PROP_ACTIVE, Boolean.valueOf(active));
	}

	public long getConnectionID() throws JMSException {
		return getLong(PROP_CONNECTION_ID, 0);
	}

	public void setConnectionID(long connectionID) throws JMSException {
		setConfigurationEntity(PROP_CONNECTION_ID, new Long(connectionID));
	}

	public long getConsumerID() throws JMSException {
		return getLong(PROP_CONSUMER_ID, 0);
	}

	public void setConsumerID(long consumerID) throws JMSException {
		setConfigurationEntity(PROP_CONSUMER_ID, new Long(consumerID));
	}

	/**
	 * A missing selector and an empty one are the same.
	 */
	public boolean isDifferentSubscription(String selector, boolean noLocal, String destinationName) throws JMSException {
		// A stored missing selector reads as "" and a null argument becomes "". So no stored
		// selector with a null or "" request counts as the same, while a stored "a>1" against a
		// null request counts as different.
		String stored = getString(PROP_SELECTOR, "");
		// Any one mismatch makes the subscription different. destinationName must be non-null
		// because equals is called on it.
		return !stored.equals(selector == null ? "" : selector)
			|| noLocal != getNoLocal()
			|| !destinationName.equals(getDestinationName());
	}
}
