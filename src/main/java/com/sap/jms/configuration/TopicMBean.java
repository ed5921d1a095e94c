package com.sap.jms.configuration;

import javax.jms.JMSException;

/**
 * Interface defining the contract of the topic configuration management bean.
 *
 */
public interface TopicMBean extends DestinationMBean
{
	/**
	 * Gets the maximum number of durable subscriber connected to this topic.
	 * @return maximum number of durable subscribers
	 */
	public int getMaxDurableSubscribers() throws JMSException;
	
	/**
	 * Creates durable subscription.
	 * @param name name of the durable subscriber
	 * @param selector message selector
	 * @param noLocal no local parameter
	 * @param destinationName name of the topic the subscription belongs to
	 * @param connectionID connection of the subscriber
	 * @param consumerID consumer of the subscriber
	 *
	 * @return durable subscription (registered but inactive)
	 */
	public DurableSubscriptionMBean registerDurableSubscription(
		String name, String selector, boolean noLocal, String destinationName, long connectionID, long consumerID)
		throws JMSException;	
	/**
	 * Returns all durable subscribers registered to this topic.
	 * @return array of registered durable subscribers
	 */
	public DurableSubscriptionMBean[] getDurableSubscriptions() throws JMSException;
	
	/**
	 * Returns the names of all durable subscribers registered to this topic.
	 * @return array of registered durable subscriber names
	 */
	public String[] getDurableSubscriptionsNames() throws JMSException;	
	
	/**
	 * Returns durable subscriber for this unique name.
	 * @param uniqueName unique name of the subscriber
	 * @return durable subscriber
	 */
	public DurableSubscriptionMBean getDurableSubscription(String uniqueName) throws JMSException;

	/**
	 * Unregister this durable subscriber (uniqueName).
	 * @param uniqueName unique name of the subscriber
	 */
	public void unregisterDurableSubscription(String uniqueName) throws JMSException;	
}
