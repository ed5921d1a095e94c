/*
 * Handles agent acknowledge requests by passing every acknowledged consumer id and its message
 * count to every registered agent, then replying with an empty acknowledge response. The request
 * holds two parallel arrays, consumer ids and message counts, paired by index.
 */
package com.sap.jms.server.destinationcontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;

import javax.jms.JMSException;

public class AcknowledgeHandler extends HandlerImpl implements Handler {
  public AcknowledgeHandler() {
  }

  /**
   * Test if AgentAcknowledgeRequest is sent.
   *
   * @see Handler#canProcess(MessageContext)
   */
  public boolean canProcess(MessageContext messageContext) throws JMSException {
    return (messageContext.getRequest() instanceof AgentAcknowledgeRequest);
  }

  /**
   * Processes AgentAcknowledgeRequest
   *
   * @see Handler#process(MessageContext)
   */
  public Packet process(MessageContext message_context) throws JMSException {
    AgentAcknowledgeRequest request = (AgentAcknowledgeRequest) message_context.getRequest();
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    long[] consumerID = request.getConsumerIDs();
    int[] count = request.getMessageCounts();

    // No lookup by destination is made, so each agent receives every pair. For example, with two
    // agents and three ids, acknowledge runs six times.
    Object[] agents = agent_registry_service.getAgents();
    for (int j = 0; j < agents.length; j++) {
      Agent agent = (Agent) agents[j];
      // The counts array is indexed by the same i, so it must be at least as long as the id array.
      for (int i = 0; i < consumerID.length; i++) {
        agent.acknowledge(consumerID[i], count[i]);
      }
    }
    return m_packet_factory.createAgentAcknowledgeResponse();
  }
}
