package com.sap.jms.configuration;

import javax.jms.JMSException;

/**
 * Interface defining the contract of the queue configuration management bean.
 *
 */
public interface QueueMBean extends DestinationMBean
{
	/**
	 * Numbering starts at 1, so 0, the default value of an unset byte field, matches none of the
	 * three behaviors. These are the only values the get and set methods below document for the
	 * load-balance behavior.
	 */
	public final static byte LOADBALANCE_EXLUSIVE = 1;
	public final static byte LOADBALANCE_STACKING = 2;
	public final static byte LOADBALANCE_ROUNDROBIN = 3;

	/**
	 * Gets the type of loadbalanced queue.
	 * @return type of loadbalanced queue, which can have values:
	 * LOADBALANCE_EXLUSIVE
	 * LOADBALANCE_STACKING
	 * LOADBALANCE_ROUNDROBIN
	 */
	public byte getLoadBalanceBehavior() throws JMSException;

	/**
	 * Sets the type of loadbalanced queue.
	 * @param loadBalanceBehavior LOADBALANCE_EXLUSIVE, LOADBALANCE_STACKING or LOADBALANCE_ROUNDROBIN
	 */
	public void setLoadBalanceBehavior(byte loadBalanceBehavior) throws JMSException;

	/**
	 * Sets whether redelivery attempts of messages are limited. The maximum
	 * attempt count is configured with setMaxDeliveryAttempts method.
	 *
	 * @param deliveryAttemptsLimited said if redelivery attempts are limited
	 */
	public void setDeliveryAttemptsLimited(boolean deliveryAttemptsLimited)
		throws JMSException;

	/**
	 * Says if redelivery attempts are limited.
	 *
	 * @return true if redelivery attempts are limited, otherwise false.
	 */
	public boolean isDeliveryAttemptsLimited() throws JMSException;

	/**
	 * Sets the maximum number of attempts for redelivery of messages
	 * when message processing exception occurs.
	 * This value is used only when deliveryAttemptsLimited is true.
	 *
	 * @param maxDeliveryAttempts maximum count of delivery attempts for single message
	 */
	public void setMaxDeliveryAttempts(int maxDeliveryAttempts)
		throws JMSException;

	/**
	 * Returns the maximum number of attempts for redelivery of messages when message processing
	 * exception occurs. This value is used only when deliveryAttemptsLimited is true.
	 *
	 * @return maximum count of delivery attempts for single message
	 */
	public int getMaxDeliveryAttempts() throws JMSException;
  
 

}
