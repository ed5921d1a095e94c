/*
 * Describes the per-consumer state an agent keeps for a consumer or queue browser: whether it is
 * blocked, how many messages it may still receive, its started flag and its view onto the agent's
 * message queue. Most accessors declare JMSException.
 */
package com.sap.jms.server.destinationcontainer.context;

import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.messagequeue.ClientView;

import javax.jms.JMSException;

public interface ConsumersContext {
    public boolean isBlocked() throws JMSException;

    public String getSubscriptionName();

    public ClientView getConsumerView() throws JMSException;

    public long getConsumerId() throws JMSException;

    public int getSessionContext() throws JMSException;

    public int getFreeClientLimit() throws JMSException;

    public void setFreeClientLimit(int freeClientLimit) throws JMSException;

    /**
     * In the implementations shown, the consumer view is created here, so getConsumerView returns
     * null until an agent is set.
     */
    public void setAgent(Agent agent) throws JMSException;

    public void setBlocked(boolean state) throws JMSException;

    public void stateChangedToNotEmpty();

    public void setState(boolean state);

    public boolean getState();
}
