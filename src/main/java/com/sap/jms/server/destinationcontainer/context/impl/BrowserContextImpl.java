/*
 * A queue browser's context, which reads messages through a browser view on the agent's message
 * queue.
 */
package com.sap.jms.server.destinationcontainer.context.impl;

import com.sap.jms.server.destinationcontainer.agent.Agent;

import javax.jms.JMSException;

/**
 * This class represents a browser.
 *
 */
public class BrowserContextImpl extends ConsumersContextImpl {

  public BrowserContextImpl(int sessionContext, long consumertId, int clientLimit, String messageSelector) {

    super(sessionContext, consumertId, clientLimit, messageSelector);
  }

  @Override
  public void setAgent(Agent agent) throws JMSException {
    super.setAgent(agent);

    // The base call must come first so the agent is stored before the view is built from its
    // queue.
    consumerView = agent.getMessageQueue().createBrowserView(messageSelector, consumertId);
  }
}
