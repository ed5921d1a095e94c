/*
 * Keeps one agent per destination id in a concurrent int-keyed map. On first registration it
 * builds a topic or queue agent from the destination context and a message queue made by the
 * factory. Registering and unregistering report to the clean-up service, which counts queues and
 * tracks topic ids. setServiceContext must run before any registration, since both the context and
 * the factory come from it. clear closes each agent and then empties the map.
 */
package com.sap.jms.server.destinationcontainer.service.impl;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.ConcurrentHashMapIntObject;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.agent.QueueAgent;
import com.sap.jms.server.destinationcontainer.agent.TopicAgent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueueFactory;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.jms.JMSException;

public class AgentRegistryServiceImpl implements AgentRegistryService {
  private static final Location tracer = 
    Location.getLocation("com.sap.jms.server.destinationcontainer.service.impl.AgentRegistryServiceImpl");
  private static final Category logger = Category.getCategory("/System/Server");

  private ServiceContext m_service_context = null;    
  /** destination id - agent */
  private ConcurrentHashMapIntObject m_registry = new ConcurrentHashMapIntObject();
  MessageQueueFactory m_message_queue_factory;
  
  /**
   * The factory is rebuilt here, so it always works from the current context.
   */
  public void setServiceContext(ServiceContext service_context) {
    m_service_context = service_context;    
    m_message_queue_factory = new MessageQueueFactory(m_service_context);
  }

  /**
   * Synchronized so two callers for one id cannot both miss the lookup and create two agents. A
   * repeat call returns the stored agent and ignores is_topic.
   */
  public synchronized Agent registerAgent(final int destination_id, boolean is_topic) 
                                                       throws JMSException {    
    Agent agent = getAgent(destination_id);
    if (agent != null) {
      return agent;
    }
    
    DestinationContext destination_context = 
        m_service_context.getRegistryService()
                         .getDestinationContext(destination_id);

    if (is_topic) {
      agent = new TopicAgent(destination_context, m_service_context,            
          m_message_queue_factory.createMessageQueueInstance(destination_context));
      // Topics are reported by id so each clean-up pass can compute acknowledged counters per
      // topic. Queues only raise a count.
      m_service_context.getCleanUpService().addTopic(destination_id);
    } else {
      agent = new QueueAgent(destination_context, m_service_context,            
          m_message_queue_factory.createMessageQueueInstance(destination_context));
      m_service_context.getCleanUpService().addQueue();
    }
    // If building the agent throws, nothing is stored and the exception reaches the caller.
    m_registry.put(destination_id, agent);
    tracer.infoT("AgentRegistryServiceImpl.registerAgent: " + destination_id);
    return agent;
  }

  /**
   * Only queue agents lower the clean-up queue count. A removed topic's id stays in the clean-up
   * service's topic map until a pass finds no agent for it.
   */
  public void unregisterAgent(int destination_id) throws JMSException {
    if(!m_registry.containsKey(destination_id)) {
      return;
    }
    Agent agent = (Agent)m_registry.remove(destination_id);
    if (agent != null && agent instanceof QueueAgent) {
      m_service_context.getCleanUpService().removeQueue();
    }
  }

  public Agent getAgent(int destination_id) throws JMSException {    
    return (Agent)m_registry.get(destination_id);
  }

  public Object[] getAgents() {    
    return m_registry.getAllValues();
  }
  
  /**
   * A close failure is logged and the loop goes on, so one failing agent does not leave the others
   * open. The map is emptied afterwards in every case.
   */
  public void clear(){
    Object[] agents = getAgents();
    for(int i=0;i<agents.length;i++){
      try {
        ((Agent)agents[i]).close();
      } catch (JMSException e) {
        logger.warningT(tracer, "clear", "Exception was thrown " + e.getMessage());
        LoggingHelper.traceThrowable(Severity.WARNING, tracer, "clear", e);        
      }
    }
    
    m_registry.clear();
    
  }
  
}
