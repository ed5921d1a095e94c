/*
 * Declares registration, removal and lookup of agents keyed by integer destination id, plus a
 * listing of every registered agent.
 */
package com.sap.jms.server.destinationcontainer.service;

import com.sap.jms.server.destinationcontainer.agent.Agent;

import javax.jms.JMSException;

public interface AgentRegistryService {
  
  public Agent registerAgent(int destination_id, boolean is_topic) throws JMSException;
  public void unregisterAgent(int destination_id) throws JMSException;
  public Agent getAgent(int destination_id) throws JMSException;
  
  public Object[] getAgents();
    
}
