package com.sap.jms.server.destinationcontainer.context;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.destinationcontainer.AgentThreadSystem;
import com.sap.jms.server.destinationcontainer.DestinationContainer;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.destinationcontainer.service.CleanUpService;

/**
 * Context for the destination container. For better modularity the subcomponents
 * (classes) of the {@link com.sap.jms.server.destinationcontainer.DestinationContainer}
 * do not receive their enclosing class instances in their respective constructors. Instead they
 * receive an instance of this context.
 */
public interface ServiceContext extends BaseServiceContext {

  /**
   * Gets the enclosing class instance.
   * 
   * @return The enclosing class instance.
   */
  public DestinationContainer getDestinationContainer() ;

  /**
   * Gets the agent thread system running this destination container.
   * 
   * @return The agent thread system running this destination container.
   */
  public AgentThreadSystem getAgentThreadSystem() ;

  /**
   * Gets the agent registry service in order to create and delete agents.
   *
   * @return The agent registry service.
   */
  public AgentRegistryService getAgentRegistryService() ;

  /**
   * Gets the CleanUpService to inactivate dormant agents (queues).
   *
   * @return The CleanUpService.
   */
  public CleanUpService getCleanUpService();
}
