package com.sap.jms.configuration;

import javax.jms.JMSException;

/**
 * Interface defining the contract of the durable subscription configuration bean.
 */
public interface DurableSubscriptionMBean
{
	public int getSubscriptionID() throws JMSException;

	/**
	 * @return name of the topic the subscription belongs to
	 */
	public String getDestinationName() throws JMSException;

	public boolean getNoLocal() throws JMSException;

	/**
	 * @return true while a subscriber uses the subscription
	 */
	public boolean isActive() throws JMSException;

	public void setIsActive(boolean active) throws JMSException;

	/**
	 * @return connection of the active subscriber
	 */
	public long getConnectionID() throws JMSException;

	public void setConnectionID(long connectionID) throws JMSException;

	/**
	 * @return consumer of the active subscriber
	 */
	public long getConsumerID() throws JMSException;

	public void setConsumerID(long consumerID) throws JMSException;

	/**
	 * @return true if the selector, noLocal flag or topic differ from the subscription's
	 */
	public boolean isDifferentSubscription(String selector, boolean noLocal, String destinationName)
		throws JMSException;

	/**
	 * Writes the values set since the last call into the configuration.
	 */
	public void applyChanges() throws JMSException;
}
