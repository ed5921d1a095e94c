/*
 * Serves the JMS runtime view as its management interface. Setters store the remote server
 * container, service MBean, cluster node ID, remote security object and a lock-owner flag, and
 * getters return them. The counting and table methods look up a server instance by name in the
 * stored container and read its registry or agent data, so the container must be set before any of
 * them is called.
 */
package com.sap.jms.gui;

import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.ArrayObject;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.RemoteServerContainer;
import com.sap.jms.server.destinationcontainer.DestinationContainer;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.jms.JMSException;

public class JMSManagementInterfaceImpl implements JMSManagementInterface {

  private static final Location tracer = Location.getLocation("com.sap.jms.gui.JMSManagementInterfaceImpl");
  private static final Category logger = Category.getCategory("/System/Server");

  private boolean m_isLockOwner;
  protected RemoteServerContainer m_server_container;
  protected JMSServiceMBean m_service_bean;
  protected int m_cluster_node;
  protected JMSRemoteSecurityInterface m_security;

  /**
   * Listeners are accepted and ignored, and nothing here notifies them.
   */
  public void registerManagementListener(ManagementListener managementListener) {
  }

  public JMSServiceMBean getJMSServiceMBean() {
    return m_service_bean;
  }

  public void setJMSServiceMBean(JMSServiceMBean bean) {
    m_service_bean = bean;
  }

  public void setJMSServerContainer(RemoteServerContainer container) {
    m_server_container = container;
  }

  public void setClusterNodeId(int id) {
    m_cluster_node = id;
  }

  public int getClusterNodeId() {
    return m_cluster_node;
  }

  public RemoteServerContainer getJMSServerContainer() {
    return m_server_container;
  }

  public JMSRemoteSecurityInterface getJMSRemoteSecurity() {
    return m_security;
  }

  public void setJMSRemoteSecurity(JMSRemoteSecurityInterface security) {
    m_security = security;
  }

  public void setLockOwner(boolean isLockOwner) {
    m_isLockOwner = isLockOwner;
  }

  public boolean getLockOwner() {
    return m_isLockOwner;
  }

  /**
   * Unlike the other counters, this one has no catch, so whatever the lookup throws reaches the
   * caller.
   */
  public int getAllConnections(String instanceName) {
    return m_server_container.getJMSServerInstance(instanceName).getRegistryService().getConnectionContexts().length;
  }

  public int getAllProducers(String instanceName) {
    try {
      return m_server_container.getJMSServerInstance(instanceName).getRegistryService().getProducerContexts().length;
    } catch (JMSException e) {
      // A JMSException is logged with its trace and the count falls back to 0, so a failure looks
      // the same as an instance with no producers. getAllConsumers and getAllDestinations behave
      // the same way.
      logger.warningT(tracer, "getAllProducers", "Could not get all producers due to " + e.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "getAllProducers", e);
    }
    return 0;
  }

  public int getAllConsumers(String instanceName) {
    try {
      return m_server_container.getJMSServerInstance(instanceName).getRegistryService().getConsumerContexts().length;
    } catch (JMSException e) {
      logger.warningT(tracer, "getAllConsumers", "Could not get all consumers due to " + e.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "getAllConsumers", e);
    }
    return 0;
  }

  public int getAllDestinations(String instanceName) {
    try {
      return m_server_container.getJMSServerInstance(instanceName).getRegistryService().getDestinationContexts().length;
    } catch (JMSException e) {
      logger.warningT(tracer, "getAllDestinations", "Could not get all destinations due to " + e.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "getAllDestinations", e);
    }
    return 0;
  }

  public String[] getInstanceNames() {
    // The stored container is cast to JMSServerContainer, so any other RemoteServerContainer type
    // throws ClassCastException here.
    return ((JMSServerContainer)m_server_container).getInstanceNames();
  }

  /**
   * Builds one row per destination agent: destination name, producer count, consumer count and
   * master queue size, all as strings.
   */
  public String[][] getData(String instanceName) {
    Object[] agents = getAgents(instanceName);
    ArrayObject data = new ArrayObject();
    for(int i = 0; i < agents.length; i++) {
      // An exception for one agent drops only that agent's row, so the result can have fewer rows
      // than there are agents.
      try {
        Agent agent = (Agent)agents[i];
        int consumers = agent.getConsumerContexts().length;
        // Producers are the reference count minus the consumers, clamped at 0. A count of 5 with 2
        // consumers gives 3, while 1 with 2 consumers gives -1 and then 0.
        int producers = agent.getReferenceCount() - consumers;
        if(producers < 0) { producers = 0;}
        String[] row = new String[] { agent.getDestinationName(), "" + producers, "" + consumers, "" + agent.getMasterQueueSize() };
        data.add(row);
      } catch (Exception ex) {}
    }
    // The rows are copied into a typed array because the ArrayObject hands them back as Object.
    String[][] result = new String[data.size()][];
    for(int i = 0; i < data.size(); i++) {
      result[i] = (String[])data.get(i);
    }
    return result;
  }

  private Object[] getAgents(String instanceName) {
    // Walks from the instance to its destination container, then its agent registry, to reach the
    // agents.
    JMSServerInstance serverInstance = m_server_container.getJMSServerInstance(instanceName);
    DestinationContainer destinationContainer = serverInstance.getDestinationContainer();
    return destinationContainer.getAgentRegistryService().getAgents();
  }
}
