package com.sap.jms.configuration;

import javax.jms.JMSException;

/**
 * Interface defining the contract of the connection factory configuration bean.
 */
public interface ConnectionFactoryMBean
{
	/**
	 * @return 2 topic, 3 queue, 4 XA topic or 5 XA queue connection factory
	 */
	public byte getType() throws JMSException;

	/**
	 * @return name under which the factory is bound
	 */
	public String getLookupName() throws JMSException;

	/**
	 * @return user of connections opened without a user name
	 */
	public String getUserName() throws JMSException;
}
