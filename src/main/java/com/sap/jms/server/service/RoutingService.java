/*
 * Declares the entry points for handing a MessageContext to the routing container. Targets are the
 * dispatcher, a destination container chosen by a DestinationContext, or the session container,
 * with the latter two offered in synchronous and asynchronous forms.
 */
package com.sap.jms.server.service;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;

import javax.jms.JMSException;

/**
 * This interface is used for communication with the Routing Container inside a
 * JMS server 
 * 
 */
public interface RoutingService {
  
  /**
   * Dispatcher hand-off takes no DestinationContext and has no synchronous and asynchronous pair.
   */
  public void sendToDispatcher(MessageContext messageContext) 
    throws JMSException;
  
  public void sendToDestinationContainerSynchronously(
    DestinationContext destinationContext, MessageContext messageContext) 
    throws JMSException;
  
  public void sendToDestinationContainerAsynchronously(
    DestinationContext destinationContext, MessageContext messageContext) 
	  throws JMSException;
  
  public void sendToSessionContainerAsynchronously(MessageContext messageContext) 
	  throws JMSException;
  
  public void sendToSessionContainerSynchronously(MessageContext messageContext) 
	  throws JMSException;
}
