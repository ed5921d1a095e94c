/*
 * Producer context whose start and stop do nothing. The session never sends it a consumer-state
 * request, but it still registers the context and removes its destination agent like any other.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;

import javax.jms.JMSException;

public class ProducerContextImpl extends CommonContextImpl implements ProducerContext {
    
    public ProducerContextImpl(long producer_id, DestinationContext destination_context) {
        super(producer_id, destination_context);
    }
 
    public void start() throws JMSException {
    }
    
    public void stop() throws JMSException {
    }
    
}
