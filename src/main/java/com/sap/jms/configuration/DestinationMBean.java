package com.sap.jms.configuration;

import javax.jms.JMSException;
import javax.management.NotificationBroadcaster;

/**
 * Interface defining the contract of the destination (queue or topic) configuration management bean.
 */
public interface DestinationMBean extends Configurable, NotificationBroadcaster
{
	/**
	 * @return identifier of the destination, unique within the service
	 */
	public int getID() throws JMSException;

	public String getName() throws JMSException;

	/**
	 * @return 0 for a queue, 1 for a topic
	 */
	public byte getType() throws JMSException;

	public boolean isTemporary() throws JMSException;

	/**
	 * @return id of the connection that owns a temporary destination
	 */
	public long getConnectionID() throws JMSException;

	public void setConnectionID(long connectionID) throws JMSException;

	/**
	 * @return cluster id of the node the destination was created on
	 */
	public int getClusterNodeID() throws JMSException;

	public void setClusterNodeID(int clusterNodeID) throws JMSException;

	/**
	 * @return cluster id of the node that serves the destination now
	 */
	public int getCurrentNodeID() throws JMSException;

	public void setCurrentNodeID(int currentNodeID) throws JMSException;

	/**
	 * @return true once the message store of the destination has been set up
	 */
	public boolean isInitialized() throws JMSException;

	public void setInitialized(boolean initialized) throws JMSException;

	/**
	 * @return seconds the agent of the destination stays open without consumers
	 */
	public int getAgentKeepAliveTime() throws JMSException;

	public boolean isJMSXDeliveryCountEnabled() throws JMSException;

	/**
	 * Like applyChanges(); with created true the listeners of the server instance are told that
	 * the destination was created rather than changed.
	 */
	public void applyChanges(boolean created) throws JMSException;
}
