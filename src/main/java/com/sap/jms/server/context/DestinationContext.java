/*
 * Contract for a queue or topic, possibly temporary, known to the server. It gives the
 * destination's name, owning connection ID and cluster node, and reference and consumer counts
 * changed through increment and decrement pairs. It also holds durable subscribers, its
 * configuration MBean, and deletion.
 */
package com.sap.jms.server.context;

import com.sap.engine.lib.util.ConcurrentHashMapIntInt;
import com.sap.jms.configuration.DestinationMBean;

import javax.jms.JMSException;

public interface DestinationContext extends BaseContext {

  public String getName();

  public boolean isQueue();

  public boolean isTopic();

  public boolean isTemporary();

 

  public long getConnectionID();

  /**
   * Determines the initialization status of the destination.
   */
  public boolean isInitialized();

  public int getClusterNodeID();

  public int getReferenceCount();

  public void incrementReferenceCount();

  public void decrementReferenceCount();

  public int getConsumersCount();

  public void incrementConsumersCount();

  public void decrementConsumersCount();

  /**
   * Durable subscribers are grouped by connection ID with int subscription IDs;
   * removeDurableSubscribers drops every entry of one connection at once.
   */
  public ConcurrentHashMapIntInt getDurableSubscribers(long connectionID);

  public void addDurableSubscriber(long connectionID, int subscriptionID);

  public void removeDurableSubscriber(long connectionID, int subscriptionID);

  public void removeDurableSubscribers(long connectionID);

  public DestinationMBean getDestinationMBean();

  public void delete() throws JMSException;

  public void updateClusterID() throws JMSException;
}
