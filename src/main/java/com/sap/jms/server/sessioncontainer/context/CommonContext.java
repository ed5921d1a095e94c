package com.sap.jms.server.sessioncontainer.context;

import com.sap.jms.server.context.DestinationContext;

import javax.jms.JMSException;

/**
 * External interface to common shared behaviour for Consumers, Producers and Browsers in Sessions.
 */
public interface CommonContext extends BaseWithSessionContextLong {

    /**
     * The destination shared by consumers, producers and browsers through this common interface.
     */
    public DestinationContext getDestinationContext();

	public void stop() throws JMSException;
	public void start() throws JMSException;
	
}
