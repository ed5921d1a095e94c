/*
 * Browser context whose start and stop always hand off to the owning session, which sends a
 * STARTED or STOPPED consumer-state request to the destination. It keeps no state of its own, so
 * repeated calls send repeated requests.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;

import javax.jms.JMSException;

public class BrowserContextImpl extends CommonContextImpl implements BrowserContext {
    
    public BrowserContextImpl(long browser_id, DestinationContext destination_context) {
        super(browser_id, destination_context);
    }
    
    public void start() throws JMSException {
        ((SessionContextImpl)m_session_context).startConsumer(this);
    }
    
    public void stop() throws JMSException {
        ((SessionContextImpl)m_session_context).stopConsumer(this, false);
    }
       
}
