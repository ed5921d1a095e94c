package com.sap.jms.server.routingcontainer;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.MessageContext;

import javax.jms.JMSException;

/**
 * callback receiver interface
 * 
 */

public interface RoutingReceiver {
	
	/**
	 * get service context
	 * @return service context
	 */
	public BaseServiceContext getServiceContext();
	
    /**
     * receive packet from dispatcher
     */
    public void receiveFromDispatcher( MessageContext message_context ) throws JMSException;

    /**
     * receive message from the router asynchronously
     * @param message_context work request.
     */
    public void receiveFromRouterAsynchronously( MessageContext message_context ) throws JMSException;
    
    /**
     * receive message from the router synchronously
     * @param message_context work request
     */
    public void receiveFromRouterSynchronously( MessageContext message_context ) throws JMSException;
    
}
