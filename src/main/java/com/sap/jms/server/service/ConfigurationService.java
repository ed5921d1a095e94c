package com.sap.jms.server.service;

import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Controller to interact with the currently valid configuration
 *
 */
public interface ConfigurationService {
  
  /**
   * Returns the bean that describes this server instance. Destination beans are looked up by name
   * through it, and transfers change the beans it hands out. After clear() the implementation
   * drops its reference, so from then on this returns null.
   */
  public JMSServerInstanceMBean getInstanceInfo();
  
  /**
   * Returns destination info 
   * 
   * @param destination_name [String] Name of the destination
   * @return DestinationMBean of the destination
   * @throws InvalidDestinationException If destination doesn't exist
   * @throws JMSException On unknown error or if the object was shut down 
   * or reset
   */
  public DestinationMBean getDestinationInfo(String destination_name) 
    throws InvalidDestinationException, JMSException;
  
  /**
   * Transfers all destinations from one node to the other (e.g. if the old instance
   * left the cluster and it now has to be handled in a different node)
   *
   * @param to_server_id [int] ID of the cluster node to move to
   * @throws JMSException On unknown error or if the object was shut down 
   * or reset 
   */
  public void transferAllDestinationsToNode(int to_server_id) throws JMSException; 
  
  /**
   * Transfers a destinations from one node to the other (e.g. if the old instance
   * left the cluster and it now has to be handled in a different node)
   *
   * @param destination [DestinationMBean] The bean to transfer, if it's currently handled
   *  by the "old" node 
   * @param from_server_id [int] ID of the cluster node to move from
   * @param to_server_id [int] ID of the cluster node to move to
   * @throws JMSException On unknown error or if the object was shut down 
   * or reset 
   */
  public void transferDestination(DestinationMBean destination, int from_server_id, int to_server_id) 
    throws JMSException; 
  
  /**
   * Method to take over the destination from the old one (because it left the 
   * cluster), because otherwise the new one (subscriber) won't be easily able
   * to obtain those that were running on the old node
   * TODO: How to trigger it?  
   * Prepared: MBeans for the destinations exist so handling can work in a distributed
   * environment
   *
   * @param destination [DestinationMBean] The bean to obtain
   * @param server_id [int] ID of the cluster node that will be responsible for
   *  the object next time 
   * @throws JMSException On unknown error or if the object was shut down 
   * or reset 
   */
  public void obtainDestination(DestinationMBean destination, int server_id) throws JMSException;
  
  /**
   * Clears all current bindings (in controller context)
   * 
   * @throws JMSException On unknown error or if the object was shut down 
   * or reset
   */
  public void clear() throws JMSException;
}
