/*
 * Holds the state of one consumer or browser registered at an agent, and implements the listener
 * that reacts when the queue becomes non-empty. The constructors store ids, selector and limits,
 * and leave the context blocked. setAgent must run before stateChangedToNotEmpty, which calls the
 * stored agent to unblock this consumer. Subclasses override setAgent to build the consumerView
 * that getConsumerView returns.
 */
package com.sap.jms.server.destinationcontainer.context.impl;

import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ConsumersContext;
import com.sap.jms.server.destinationcontainer.messagequeue.ClientView;
import com.sap.jms.server.destinationcontainer.messagequeue.QueueNotEmptyStateListener;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;

/**
 * Context of a consumer or queue browser registered at an {@link Agent}.
 */

public abstract class ConsumersContextImpl implements ConsumersContext, QueueNotEmptyStateListener {
    /**
     * Read and written only through getState and setState; it starts true.
     */
    boolean isStarted = true;

    boolean isBlocked = true;

    long consumertId = 0;

    int clientLimit = 0;

    /**
     * Starts equal to clientLimit; only setFreeClientLimit changes it afterwards, and this class
     * never reads it for any decision.
     */
    int freeClientLimit = 0;

    int sessionContext = 0;

    Agent agent = null;

    /**
     * Stays null until a subclass's setAgent creates it.
     */
    ClientView consumerView = null;

    /**
     * Message selector used when the consumer or browser view is created.
     */
    String messageSelector = null;

    /**
     * Zero means no durable subscription; only the longer constructor sets other values here.
     */
    int subscriberID = 0;

    boolean isNoLocal = false;

    long connectionID = 0;

    /**
     * Null for contexts built with the short constructor; AgentHandler treats null or empty as
     * having no durable subscription.
     */
    String subscription_name = null;

    public ConsumersContextImpl(int sessionContext, long consumertId, int clientLimit, String messageSelector) {
        this.sessionContext = sessionContext;
        this.messageSelector = messageSelector;
        this.consumertId = consumertId;
        this.clientLimit = clientLimit;
        freeClientLimit = clientLimit;
        isBlocked = true;
    }

    public ConsumersContextImpl(int sessionContext, long consumertId, int clientLimit, String messageSelector,
                               String subscription_name, int subscriberID, boolean isNoLocal, long connectionID) {
        this.sessionContext = sessionContext;
        this.messageSelector = messageSelector;
        this.consumertId = consumertId;
        this.clientLimit = clientLimit;
        freeClientLimit = clientLimit;
        isBlocked = true;

        this.subscription_name = subscription_name;
        this.subscriberID = subscriberID;
        this.isNoLocal = isNoLocal;
        this.connectionID = connectionID;
    }

    public boolean isBlocked() throws JMSException {

        return isBlocked;
    }

    public String getSubscriptionName() { return subscription_name; }

    public ClientView getConsumerView() throws JMSException {

        return consumerView;
    }

    public long getConsumerId() throws JMSException {

        return consumertId;
    }

    public int getSessionContext() throws JMSException {

        return sessionContext;
    }

    public int getFreeClientLimit() throws JMSException {

        return freeClientLimit;
    }

    public void setFreeClientLimit(int freeClientLimit) throws JMSException {

        this.freeClientLimit = freeClientLimit;
    }

    public void setAgent(Agent agent) throws JMSException {
        this.agent = agent;
    }

    public void setBlocked(boolean isBlocked) throws JMSException {
        this.isBlocked = isBlocked;
    }

    /**
     * Only lets the agent unblock this consumer by its id.
     */
    public void stateChangedToNotEmpty() {

        try {
            agent.unblockConsumer(consumertId, false);
        } catch (JMSException e) {
            LogService ls = agent.serviceContext.getLogService();
            ls.exception(LogService.INFO, "server.destinationcontainer.context.impl.ConsumersContextImpl.stateChangedToNotEmpty()", e);
        }
    }

    public void setState(boolean state) {
        isStarted = state;
    }

    public boolean getState() {
        return isStarted;
    }
}
