/*
 * A local consumer's context, which picks one of four kinds of queue view once an agent is
 * attached. A non-zero subscriber id selects a durable subscriber view; otherwise the noLocal flag
 * decides whether the connection id is passed along. The short constructor leaves subscriber id 0
 * and noLocal false, so it always yields a plain consumer view.
 */
package com.sap.jms.server.destinationcontainer.context.impl;

import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;

import javax.jms.JMSException;

/**
 * The implementation of this class represents a local consumer.
 * 
 */
public class ConsumerContextImpl extends ConsumersContextImpl {

	public ConsumerContextImpl(int sessionContext, long consumertId, int clientLimit, String messageSelector) {

		super(sessionContext, consumertId, clientLimit, messageSelector);
	}

	public ConsumerContextImpl(int sessionContext, long consumertId, int clientLimit, String messageSelector,
			String subscription_name, int subscriberID, boolean isNoLocal, long connectionID) {

		super(sessionContext, consumertId, clientLimit, messageSelector, subscription_name, subscriberID, isNoLocal,
				connectionID);
	}

	public int getSubscriberID() {

		return subscriberID;
	}

	@Override
	public void setAgent(Agent agent) throws JMSException {

		super.setAgent(agent);

		// Holding the agent's sync lock means the delayed-view lookup and the creation of the view
		// that takes it over happen as one step.
		synchronized (agent.getSyncLock()) {
			// AgentHandler passes a non-zero subscriber id only after a named subscription was
			// created.
			if (subscriberID != 0) {
				// A view left delayed for this subscriber is handed on to the new durable view.
				ConsumerView delayedConsumer = agent.getDelayedConsumerView(subscriberID);
				if (delayedConsumer != null) {
					consumerView = (agent.getMessageQueue()).createDurableSubscriberView(subscriberID, messageSelector,
							isNoLocal, consumertId, delayedConsumer);
				} else {
					consumerView = (agent.getMessageQueue()).createDurableSubscriberView(subscriberID, messageSelector,
							isNoLocal, consumertId);

				}
			} else {
				if (isNoLocal == true) {
					consumerView = (agent.getMessageQueue()).createConsumerView(messageSelector, isNoLocal, connectionID,
							consumertId);
				} else {
					consumerView = (agent.getMessageQueue()).createConsumerView(messageSelector, consumertId);
				}
			}
		}
	}
}
