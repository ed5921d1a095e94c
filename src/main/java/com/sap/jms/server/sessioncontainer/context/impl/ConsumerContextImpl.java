/*
 * Consumer context that remembers whether it was last started or stopped. start and stop ask the
 * session for a state request only when the state actually changes. The field is updated after the
 * session call, so if that call throws, the old state is kept and the next call retries.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;

import javax.jms.JMSException;

public class ConsumerContextImpl extends CommonContextImpl implements ConsumerContext {
    
    private final byte STOPPED = 0;
    private final byte STARTED = 1;
    byte m_state = STOPPED;
    
    public ConsumerContextImpl(long consumer_id, DestinationContext destination_context) {
        super(consumer_id, destination_context);
    }
    
    public void start() throws JMSException {
        if(m_state != STARTED) {
            ((SessionContextImpl)m_session_context).startConsumer(this);
            m_state = STARTED;
        }
    }
    
    public void stop() throws JMSException {
        if(m_state != STOPPED) {
            ((SessionContextImpl)m_session_context).stopConsumer(this, false);
            m_state = STOPPED;
        }
    }
       
}
