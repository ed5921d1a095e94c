package com.sap.jms.server.destinationcontainer.context.impl;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.impl.BaseServiceContextImpl;
import com.sap.jms.server.destinationcontainer.AgentThreadSystem;
import com.sap.jms.server.destinationcontainer.DestinationContainer;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.destinationcontainer.service.CleanUpService;

/**
 * Default implementation of the context for the destination container.
 *
 * @see ServiceContext
 */
public class ServiceContextImpl extends BaseServiceContextImpl implements ServiceContext {
  /**
   * Set once in the constructor; the getters below are final so subclasses cannot replace these
   * values.
   */
  private DestinationContainer m_destination_container;

  private AgentThreadSystem m_agent_thread_system;

  private AgentRegistryService m_agent_registry_service;

  /**
   * Not a constructor argument: getCleanUpService returns null until setCleanUpService has been
   * called.
   */
  private CleanUpService m_cleanup_service;

  /**
   * Creates a context for the destination container.
   *
   * @param destination_container   The enclosing class instance of the context.
   * @param context                 The base service context.
   * @param agent_thread_system     The agent thread system that runs the destination container.
   * @param agent_registry_service  The local agent registry.
   */
  public ServiceContextImpl(DestinationContainer destination_container,
                            BaseServiceContext context,
                            AgentThreadSystem agent_thread_system,
                            AgentRegistryService agent_registry_service) {
    // Base services such as registry, routing, logging and configuration come from the given base
    // context.
    super(context);

    m_destination_container = destination_container;
    m_agent_thread_system = agent_thread_system;
    m_agent_registry_service = agent_registry_service;
  }

  /**
   * {@inheritDoc}
   */
  public final DestinationContainer getDestinationContainer() {
    return m_destination_container;
  }

  /**
   * {@inheritDoc}
   */
  public final AgentThreadSystem getAgentThreadSystem() {
    return m_agent_thread_system;
  }
  
  /**
   * {@inheritDoc}
   */
  public final AgentRegistryService getAgentRegistryService() {
    return m_agent_registry_service;
  }
  
  /**
   * {@inheritDoc}
   */
  public final CleanUpService getCleanUpService() {
	return m_cleanup_service;
  }
  
  /**
   * Must be called after construction before any component relies on getCleanUpService.
   */
  public void setCleanUpService(CleanUpService cleanup_service) {
    m_cleanup_service = cleanup_service;
  }
}
