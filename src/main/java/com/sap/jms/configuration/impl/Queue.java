package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.jmx.QueueMBeanProxy;

import javax.jms.JMSException;
import javax.management.MBeanServer;

/**
 * A queue is a Destination whose queue-specific settings are stored as configuration entities
 * under the PROP_ keys below.
 */
public class Queue extends Destination implements QueueMBean {

	private static final String PROP_PRINCIPALS_BROWSE = "principalsBrowseQueue";
	public static final String PROP_LOADBALANCE = "loadBalanceBehaviour";
	

	private static final String PROP_DELIVERY_ATTEMPTS_LIMITED = "deliveryAttemptsLimited";
	private static final String PROP_MAX_DELIVERY_ATTEMPTS = "maxDeliveryAttempts";

	private static final byte DEFAULT_LOADBALANCE_BEHAVIOUR = LOADBALANCE_ROUNDROBIN;
	
	private static final boolean DEFAULT_DELIVERY_ATTEMPTS_LIMITED = true;
	
	private static final int DEFAULT_MAX_DELIVERY_ATTEMPTS = 5;
	
	/**
	 * Construct an empty instance
	 */
	public Queue(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, JMSServerInstance jms_server_instance)
		throws JMSException {

		super(mbeanServer, configurationHandlerFactory, configurationPath, name);
		jmsServerInstance = jms_server_instance;
	}
	
	/**
	 * Construct a new standard instance
	 */
	public Queue(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, int destinationID, boolean isTemporary, JMSServerInstance jms_server_instance)
		throws JMSException {

		// Both constructors that create a new queue pass the same (byte)0 to Destination. Each
		// then writes every queue setting, so the getters find stored values.
		super(mbeanServer, configurationHandlerFactory, configurationPath, name, destinationID, (byte)0, isTemporary);
		jmsServerInstance = jms_server_instance;
		setLoadBalanceBehavior(DEFAULT_LOADBALANCE_BEHAVIOUR);
		// add security options for authorization checks 
		setAuthorizationBrowseQueue(new AuthorizationInfoImpl("BrowseQueue"));
		setDeliveryAttemptsLimited(DEFAULT_DELIVERY_ATTEMPTS_LIMITED);
		setMaxDeliveryAttempts(DEFAULT_MAX_DELIVERY_ATTEMPTS);		
	}
	
	/**
	 * Construct a new standard instance from a template
	 * @param template the template from which the new queue instance is to be built
	 * @param destinationID identifier for the new queue. 
	 * @param jms_server_instance The JMS server instance this queue belongs to. 
	 */
	public Queue(MBeanServer mbeanServer, ConfigurationHandlerFactory configurationHandlerFactory, String configurationPath, String name, int destinationID, QueueMBean template, JMSServerInstance jms_server_instance)
		throws JMSException {

		super(mbeanServer, configurationHandlerFactory, configurationPath, name, destinationID, (byte)0, template);
		jmsServerInstance = jms_server_instance;
		// The template must be a QueueMBeanProxy. Any other QueueMBean implementation fails here
		// with ClassCastException.
		QueueMBeanProxy templateProxy = (QueueMBeanProxy)template;
		// Only the load-balance behaviour is copied from the template. Browse authorization and
		// the delivery-attempt settings get the same defaults as a plain new queue.
		setLoadBalanceBehavior(templateProxy.getLoadBalanceBehavior());
		// add security options for authorization checks 
		setAuthorizationBrowseQueue(new AuthorizationInfoImpl("BrowseQueue"));
		setDeliveryAttemptsLimited(DEFAULT_DELIVERY_ATTEMPTS_LIMITED);
		setMaxDeliveryAttempts(DEFAULT_MAX_DELIVERY_ATTEMPTS);	
	}
	
	/**
	 *@see QueueMBean#setLoadBalanceBehavior(byte)
	 */
	public void setLoadBalanceBehavior(byte loadbalanceBehaviour) throws JMSException {
		setConfigurationEntity(PROP_LOADBALANCE, new Byte(loadbalanceBehaviour));
	}
	
	/**
	 * @see QueueMBean#getLoadBalanceBehavior()
	 */
	public byte getLoadBalanceBehavior() throws JMSException {
		// There is no fallback here, unlike the delivery-attempt getters, so a JMSException from
		// the lookup reaches the caller.
		return ((Byte)getConfigurationEntity(PROP_LOADBALANCE)).byteValue();
	}
	
	/**
	 * Set the authorization information for the browsers of this queue.
	 * The format of this setting is: principal1 principal2 ...
	 * @param bqi principals who are authorized to browse the queue
	 * @throws JMSException
	 */
	public void setAuthorizationBrowseQueue(AuthorizationInfoImpl bqi) throws JMSException
	{
		String setting=bqi.toString();

		// A setting too large for an entity is written to a file under the same key, and the
		// entity holds the marker "file". Readers must check for that marker before using the
		// value.
		if(isGreaterThanEntity(setting))
		{
			// write to file
			setFile(PROP_PRINCIPALS_BROWSE, setting.getBytes()); // overwrites old info
			// and set property
			setConfigurationEntity(PROP_PRINCIPALS_BROWSE, "file");
		}
		else
		{
			setConfigurationEntity(PROP_PRINCIPALS_BROWSE, setting);
		}
		
	}

	public boolean isDeliveryAttemptsLimited() throws JMSException {
		boolean deliveryAttemptsLimited;
		try {
			// Only a JMSException from the lookup is mapped to the default of true. Other failures
			// propagate.
			deliveryAttemptsLimited = ((Boolean)getConfigurationEntity(PROP_DELIVERY_ATTEMPTS_LIMITED)).booleanValue();
		}
		catch(JMSException jex) {
			deliveryAttemptsLimited = DEFAULT_DELIVERY_ATTEMPTS_LIMITED;
		}
		return deliveryAttemptsLimited;
	}
	
	public void setDeliveryAttemptsLimited(boolean deliveryAttemptsLimited) throws JMSException {
		
		setConfigurationEntity(PROP_DELIVERY_ATTEMPTS_LIMITED, new Boolean(deliveryAttemptsLimited));
		
	}
	
	public int getMaxDeliveryAttempts() throws JMSException {
		int maxDeliveryAttempts;
		try {
			// Only a JMSException is mapped to the default of 5 attempts.
			maxDeliveryAttempts = ((Integer)getConfigurationEntity(PROP_MAX_DELIVERY_ATTEMPTS)).intValue();
		}
		catch (JMSException jex) {
			maxDeliveryAttempts = DEFAULT_MAX_DELIVERY_ATTEMPTS;
		}
		return maxDeliveryAttempts;
	}
	
	public void setMaxDeliveryAttempts(int maxDeliveryAttempts)
		throws JMSException {
		
		setConfigurationEntity(PROP_MAX_DELIVERY_ATTEMPTS, new Integer(maxDeliveryAttempts));
		
	}
	
	
	protected void sendNotification() throws JMSException {
		// Nothing is sent while no MBean is registered for this configuration path.
		if(isMBeanRegistered(getConfigurationPath())) {
			sendNotification(new QueueMBeanProxy(mbeanServer, lookupMBean(getConfigurationPath())));
		}
	}
	
}
