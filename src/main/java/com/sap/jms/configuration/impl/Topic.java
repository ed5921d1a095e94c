package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.TopicMBean;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * A topic is a Destination of type 1. Its durable subscriptions are kept by the server instance,
 * each naming the topic it belongs to.
 */
public class Topic extends Destination implements TopicMBean {

	private static final String PROP_MAX_DURABLE_SUBSCRIBERS = "maxDurableSubscribers";

	/**
	 * Loads an existing topic.
	 */
	public Topic(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, JMSServerInstance jms_server_instance)
		throws JMSException {
		super(mbeanServer, configurationHandlerFactory, configurationPath, name);
		jmsServerInstance = jms_server_instance;
	}

	/**
	 * Creates a topic.
	 */
	public Topic(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, int destinationID, boolean isTemporary, JMSServerInstance jms_server_instance)
		throws JMSException {
		super(mbeanServer, configurationHandlerFactory, configurationPath, name, destinationID, (byte)1, isTemporary);
		jmsServerInstance = jms_server_instance;
	}

	/**
	 * Creates a temporary topic from a template.
	 */
	public Topic(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, int destinationID, TopicMBean template, JMSServerInstance jms_server_instance)
		throws JMSException {
		super(mbeanServer, configurationHandlerFactory, configurationPath, name, destinationID, (byte)1, template);
		jmsServerInstance = jms_server_instance;
	}

	/**
	 * Integer.MAX_VALUE, the default, sets no limit.
	 */
	public int getMaxDurableSubscribers() throws JMSException {
		return (int) getLong(PROP_MAX_DURABLE_SUBSCRIBERS, Integer.MAX_VALUE);
	}

	/**
	 * Registers the subscription for this topic, replacing one of the same name.
	 */
	public DurableSubscriptionMBean registerDurableSubscription(String name, String selector, boolean noLocal,
		String destinationName, long connectionID, long consumerID) throws JMSException {
		return jmsServerInstance.registerDurableSubscription(name, selector, noLocal, destinationName, connectionID, consumerID);
	}

	public DurableSubscriptionMBean[] getDurableSubscriptions() throws JMSException {
		return jmsServerInstance.getDurableSubscriptions(getName());
	}

	public String[] getDurableSubscriptionsNames() throws JMSException {
		DurableSubscriptionMBean[] subscriptions = getDurableSubscriptions();
		String[] names = new String[subscriptions.length];
		for (int i = 0; i < subscriptions.length; i++) {
			names[i] = ((DurableSubscription) subscriptions[i]).getName();
		}
		return names;
	}

	/**
	 * @return the subscription, or null if this topic has none of that name
	 */
	public DurableSubscriptionMBean getDurableSubscription(String uniqueName) throws JMSException {
		DurableSubscriptionMBean subscription = jmsServerInstance.getDurableSubscription(uniqueName);
		if (subscription == null || !subscription.getDestinationName().equals(getName())) {
			return null;
		}
		return subscription;
	}

	/**
	 * Removes the subscription of that name, whichever topic it was registered for: a
	 * subscriber that moves to another topic unregisters through the new one.
	 */
	public void unregisterDurableSubscription(String uniqueName) throws JMSException {
		jmsServerInstance.unregisterDurableSubscription(uniqueName);
	}
}
