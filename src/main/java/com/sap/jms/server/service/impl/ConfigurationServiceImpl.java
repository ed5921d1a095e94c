/*
 * Implements the configuration controller on top of one JMSServerInstanceMBean. The object
 * registers itself as a notification listener on that bean when constructed and unregisters in
 * clear. Destination lookups go to the bean, and every transfer ends in obtainDestination, which
 * sets the bean's current node ID and applies the change. After clear the bean reference is null,
 * so the lookup and transfer methods must not be called afterwards.
 */
package com.sap.jms.server.service.impl;

import com.sap.jms.configuration.ChangedNotification;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.service.ConfigurationService;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

public class ConfigurationServiceImpl 
  implements ConfigurationService, NotificationListener {
  
  // Manageables
  JMSServerInstanceMBean m_instance_info;
  
  /**
   * instance_info must not be null; it is used at once to register this object with no filter and
   * no handback.
   */
  public ConfigurationServiceImpl(JMSServerInstanceMBean instance_info) {
    m_instance_info = instance_info;  
    m_instance_info.addNotificationListener(
      this,
      null,
      null);
  }

  public JMSServerInstanceMBean getInstanceInfo() {
    return m_instance_info;
  }
  
  public DestinationMBean getDestinationInfo(String destination_name) 
    throws InvalidDestinationException, JMSException {
    
    DestinationMBean info = m_instance_info.getDestination(destination_name);
    if (info != null) {
      return info;
    }
    // A null from the bean means the name is unknown and is reported as an unknown-destination
    // error carrying the name.
    throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_NAME, new Object[] { destination_name });
  }

  public void transferAllDestinationsToNode(int to_server_id) throws JMSException {
    String[] destinationNames = m_instance_info.getDestinationNames();
    for(int i=0; i < destinationNames.length; i++){
      DestinationMBean dest_bean = null;
      
      // A failed lookup leaves dest_bean null, so that destination is skipped and the loop goes
      // on. Temporary destinations are skipped as well.
      try{
        dest_bean = m_instance_info.getDestination(destinationNames[i]);
      }catch (JMSException e) {
      }
      if (dest_bean != null && dest_bean.isTemporary() == false) {
        obtainDestination(dest_bean, to_server_id);
      }
    }
  }
  
  public void transferDestination(DestinationMBean dest_bean, int from_cluster_id, int to_cluster_id) 
    throws JMSException {
    
    if (dest_bean != null) {
      // Moves the bean only when it is on from_cluster_id; for example, a move from 2 to 5 on a
      // bean with node ID 3 does nothing.
      if (dest_bean.getClusterNodeID() == from_cluster_id) {
        obtainDestination(dest_bean, to_cluster_id);
      }
    }
  }
  
  public void obtainDestination(DestinationMBean dest_bean, int cluster_id) 
    throws JMSException {
    
    if (dest_bean != null) {
      dest_bean.setCurrentNodeID(cluster_id);
      dest_bean.applyChanges();
    }
  }
  
  public void handleNotification(Notification notification, Object handback) {
    // Only change notifications are of interest; nothing is done with them yet
    if (notification != null && !(notification instanceof ChangedNotification)) {
      return;
    }
  }
      
  public void clear() throws JMSException {
    try {
      // If this listener is not registered, the reference is still cleared.
      m_instance_info.removeNotificationListener(this);
    }
    catch (ListenerNotFoundException ln) {
      m_instance_info = null;
    }
    m_instance_info = null;
  }
}
