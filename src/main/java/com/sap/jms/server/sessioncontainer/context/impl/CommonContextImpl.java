/*
 * Base for the producer, consumer and browser contexts. It binds each context to one destination
 * and gives it a close that unregisters the context from its session only once. The destination
 * field doubles as the open flag: close works only while the field is non-null and then clears it.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.sessioncontainer.context.CommonContext;

import javax.jms.JMSException;

public abstract class CommonContextImpl extends BaseWithSessionContextLongImpl implements CommonContext {
    
    private DestinationContext m_destination_context;
    
    protected CommonContextImpl(long id, DestinationContext destination_context) {
        super(id);
        m_destination_context = destination_context;
    }
    
    public final DestinationContext getDestinationContext() {
        return m_destination_context;
    }
    
    public void close() throws JMSException {
        if(m_destination_context != null) {
            // The session link must already be set, which registerContext does. If this call
            // throws, the destination stays set, so a later close tries again.
            m_session_context.unregisterContext(m_id);
            m_destination_context = null;
            super.close();
        }
    }
    
    public abstract void start() throws JMSException;
    public abstract void stop() throws JMSException;
    
}
