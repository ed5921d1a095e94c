package com.sap.jms.configuration;

import com.sap.engine.lib.util.HashMapIntObject;

import javax.jms.JMSException;
import javax.management.NotificationBroadcaster;

/**
 * Interface defining the contract of the service management bean for JMS Service
 *
 */
public interface JMSServiceMBean extends Configurable, NotificationBroadcaster 
{
  
  /**
   * Name property of cluster instance
   */
  public final static String PROP_LOCK_OWNER = "lockOwner";
  
  
  /**
   * Name property of the cluster id of the cluster instance holding the lock
   */
  public final static String PROP_LOCK_OWNER_ID = "lockOwnerClusterId";
  
  /**
   * Name property for owner time validation.
   */
  public final static String PROP_LOCK_LAST_LEASE = "lockLastLease";
  
  
	/**
	 * Creates new server instance and returns its MBean interface.
	 * @param serviceName
	 * @param isClustered
	 * @param persistFactoryImpl
   * @param leaseTime for cluster locks
	 * @return server instance
	 */
	public JMSServerInstanceMBean createServerInstance(
		String serviceName,
		boolean isClustered,
		String persistFactoryImpl,
		long leaseTime) throws JMSException;

	/**
	 * Removes server instance appropriated to serviceName.
	 * @param serviceName
	 */
	public void removeServerInstance(String serviceName) throws JMSException;

	/**
	 * Returns server instance with name instanceName.
	 * @param instanceName
	 * @return server instance
	 */
	public JMSServerInstanceMBean getServerInstance(String instanceName) throws JMSException;

	/**
	 * Returns all server instances served by this application.
	 * @return server instances
	 */
	public JMSServerInstanceMBean[] getServerInstances() throws JMSException;

	/**
	 * Returns the default service instance.
	 * @return default instance
	 */
	public JMSServerInstanceMBean getDefaultServerInstance() throws JMSException;

	/**
	 * Returns all service instance names.
	 * @return array of service instance names
	 */
	public String[] getServerInstanceNames() throws JMSException;
  
  /**
   * Sets the cluster id of the current cluster instance holding this lock
   * @param lockOwnerClusterId
   */
  public void setLockOwnerClusterId(int lockOwnerClusterId) throws JMSException;
  
  /**
   * Returns the cluster id of the current cluster instance holding this lock
   * @return lock owner cluster id
   */
  public int getLockOwnerClusterId() throws JMSException;

  /**
   * Sets the last time the lease was ensured.
   * @param lockLastLease
   */
  public void setLockLastLease(long lockLastLease) throws JMSException;
  
  /**
   * Returns the time the lease was ensured the last time.
   * @return last lease time
   */
  public long getLockLastLease() throws JMSException;
  
	/**
	 * Returns map of the queues in this cluster with the key their id.
	 * @return map of queues
	 */
	public HashMapIntObject getQueueNamesById() throws JMSException;

	/**
	 * Returns map of the queues in this cluster together with the info where they are residing
	 * with the key their id.
	 * @return map of instance names
	 */
	public HashMapIntObject getInstanceNamesByQueueId() throws JMSException;

	/**
	 * Returns map of the topics in this cluster with the key their id.
	 * @return map of topics
	 */
	public HashMapIntObject getTopicNamesById() throws JMSException;

	/**
	 * Returns map of the topics in this cluster together with the info where they are residing
	 * with the key their id.
	 * @return map of instance names
	 */
	public HashMapIntObject getInstanceNamesByTopicId() throws JMSException;
	
	/**
	 * Stops the JMS service.
	 */
	public void stop() throws JMSException;

	/**
	 * Returns string description of this object.
	 * @return string description
	 */
	public String toString();
		
}
