package com.sap.jms.server.destinationcontainer;

import com.sap.jms.server.BaseContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.context.impl.ServiceContextImpl;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.destinationcontainer.service.impl.AgentRegistryServiceImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.routingcontainer.RoutingReceiver;

import javax.jms.JMSException;

/**
 * The depot container.
 */
public class DestinationContainer extends BaseContainer implements RoutingReceiver {

	/**
	 * The inbound bus
	 */
	InboundBus m_inbound_bus;
	
	/**
	 * The outbound bus
	 */
	OutboundBus m_outbound_bus;
	
	/**
	 * The service which registers the agents
	 */
	private AgentRegistryServiceImpl agent_registry_service = null;
	
	/*
	 * tha agent thread system
	 */
	private AgentThreadSystem agentThreadSystem = null;
	
	/**
	 * Only constructor
	 * 
	 * @param server_instance The server instance
	 * @param service_context The basic service context
	 * @throws JMSException The creation of the specific service contexts can throw exceptions
	 */
	public DestinationContainer(JMSServerInstance server_instance, BaseServiceContext service_context) throws JMSException {
		// Order matters. The thread system exists before the service context that holds it, and
		// the registry gets that context only after it is built. The outbound bus is built before
		// the inbound bus that takes it. The AgentThreadSystem constructor already starts its
		// dispatcher thread.
		super(server_instance);
		agent_registry_service = new AgentRegistryServiceImpl();
		agentThreadSystem = new AgentThreadSystem(service_context.getThreadSystem(),
				server_instance.getServiceContext().
				getConfigurationService().getInstanceInfo(), service_context.getLogService());
		m_service_context = new ServiceContextImpl(this, service_context, agentThreadSystem, agent_registry_service);
		agent_registry_service.setServiceContext((ServiceContext)m_service_context);
		m_outbound_bus = new OutboundBus((ServiceContext)m_service_context);
		m_inbound_bus = new InboundBus((ServiceContextImpl)m_service_context, m_outbound_bus);	
	}

	/**
	 * This container accepts requests only from the router. Direct dispatch always fails with
	 * NOT_SUPPORTED.
	 */
	public void receiveFromDispatcher(MessageContext message_context) throws JMSException {
		throw new JMSServerException(JMSExceptionEnum.NOT_SUPPORTED);
	}

	/**
	 * Both router paths process the request on the caller's thread through the inbound bus. The
	 * result comes back as the message context's response.
	 */
	public void receiveFromRouterSynchronously(MessageContext message_context) throws JMSException {
		m_inbound_bus.enqueue(message_context);
	}
	
	public void receiveFromRouterAsynchronously(MessageContext message_context) throws JMSException {
		m_inbound_bus.enqueue(message_context);
	}	

	public OutboundBus getOutboundBus() {
		return m_outbound_bus;
	}
	
	public AgentRegistryService getAgentRegistryService() {
		return agent_registry_service;
	}	
	
	/**
	 * This method is called when a session container is reported as lost. It unregisters all
	 * consumers from the lost cluster node.
	 * 
	 * @param cluster_node_id The id of the session container that has been lost
	 */
	public void onRemoteSessionContainerLoss(int cluster_node_id) {
		Object[] agents = agent_registry_service.getAgents();
		for(int i = 0;i < agents.length;i++)
		{
			Agent agent = (Agent)agents[i];
			agent.unregisterConsumersFromClusterNode(cluster_node_id);
		}
	}
	
	/**
	 * Called when a destination is deleted from the config repository. The particular
	 * agent is being signaled.
	 * 
	 * @param destination_id The id of the destination
	 * @throws JMSException If the signaling procedure fails
	 */
	public void onDestinationDelete(int destination_id) throws JMSException {
		Agent agent = agent_registry_service.getAgent(destination_id);
		if (agent != null) {
			// Unregistered before signaling, so the agent can no longer be found by id while it
			// handles the delete. Unknown ids are ignored.
			agent_registry_service.unregisterAgent(destination_id);
			agent.onDeleteDestination();
		}		
	}

	/**
	 * Shutdown
	 */
	public void stop() {
		// The thread system stops first, so no further agents are started. All references are then
		// cleared, and the container cannot be used after stop.
		agentThreadSystem.stop();
		agent_registry_service.clear();
		agent_registry_service = null;
		agentThreadSystem = null;
		m_outbound_bus = null;
		m_inbound_bus = null;
		m_service_context = null;
		m_server_instance = null;
	}

}
