package com.sap.jms.server.destinationcontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.notification.AgentRecoverRequest;

import javax.jms.JMSException;

/**
 * This class is responsible for creating a new <code>AgentRecoverResponse</code>
 * packet out of an <code>AgentRecoverRequest</code> packet.
 *
 * In order to determine this handler can be used, the
 * <code>RecoverHandler</code> first checks if the incoming packet
 * is a <code>AgentRecoverRequest</code> packet.
 *
 * Once this check is made, every registered agent is told to recover
 * the requested message count for each consumer listed in the
 * <code>AgentRecoverRequest</code>.
 *
 */

public class RecoverHandler extends HandlerImpl implements Handler {

  // VISITORS
  /**
   * Tells if this handler can process the request.
   *
   * The condition is to check if incoming packet
   * is a AgentRecoverRequest packet.
   *
   * @param message_context is the Message context
   *
   * @return <code>true</code>  if the Message can be processed.<p>
   *         <code>false</code> if the Message can not be processed.<p>
   *
   * @exception <code>JMSException</code> is never thrown.
   */
  public boolean canProcess (MessageContext message_context) throws JMSException {
    // A null request fails the instanceof test and is declined.
    return (message_context.getRequest() instanceof AgentRecoverRequest);
  }

  // OPERATIONS
  /**
   * Prepares and creates a new <code>AgentRecoverResponse</code> packet.
   *
   * @param message_context is the Message context
   *
   * @return a <code>PacketImpl</code> that acknowledges the request.
   */
  public Packet process (MessageContext message_context) throws JMSException {
    // Retrieve the incoming request
    AgentRecoverRequest request = (AgentRecoverRequest) message_context.getRequest();

    // Get the service context
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();

    // Resolve the Agent Registry service dependency
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();

    // Resolve the consumers and message counts from the request
    long[] consumerId = request.getConsumerIDs();
    // count is indexed with the consumer index, so it must be at least as long as consumerId; a
    // shorter array throws part-way, after some agents have already recovered.
    int[] count = request.getMessageCounts();
    
    // Tell every Agent to recover
    Object[] agents = agent_registry_service.getAgents();
    // Every agent is asked to recover every listed consumer, not only the agent owning it: 3
    // agents and 2 consumers give 6 recover calls. With no agents or no consumers nothing is
    // recovered, but the response is still sent.
    for (int j = 0; j < agents.length; j++) {
      Agent agent = (Agent) agents[j];

      for (int i = 0; i < consumerId.length; i++) {
        agent.recover(consumerId[i], count[i]);
      }
    }

    // Acknowledge to the caller the request.
    return m_packet_factory.createAgentRecoverResponse();
  }

} // RecoverHandler
