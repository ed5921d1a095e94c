/*
 * Forwards each routing call unchanged to a RoutingContainer, which sends messages to the
 * dispatcher or to destination and session containers behind the RoutingService interface.
 * setRoutingContainer must be called before any send method, because every send method
 * dereferences m_routing_container.
 */
package com.sap.jms.server.service.impl;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.routingcontainer.RoutingContainer;
import com.sap.jms.server.service.RoutingService;

import javax.jms.JMSException;

/**
 * Implementation of RoutingService interface.
 */
public class RoutingServiceImpl implements RoutingService {
	
	/**
	 * Null until setRoutingContainer runs; no send method checks it.
	 */
	RoutingContainer m_routing_container;

	public void setRoutingContainer(RoutingContainer routing_container) {
		m_routing_container = routing_container;
	}

	/*
	 * @see com.sap.jms.server.service.RoutingService.sendToDispatcher
	 */
	public void sendToDispatcher(MessageContext message_context)
			throws JMSException {

		// Exceptions from the container pass straight through to the caller.
		m_routing_container.sendToDispatcher(message_context);

	}
	
	/*
	 * @see com.sap.jms.server.service.RoutingService.sendToDestinationContainerSynchronously
	 */
	public void sendToDestinationContainerSynchronously(DestinationContext destination_context, MessageContext message_context)
			throws JMSException {

		m_routing_container.sendToDestinationContainerSynchronously(destination_context, message_context);

	}

	
	/*
	 * @see com.sap.jms.server.service.RoutingService.sendToDestinationContainerAsynchronously
	 */
	public void sendToDestinationContainerAsynchronously(DestinationContext destination_context, MessageContext message_context)
			throws JMSException {

		// The synchronous and asynchronous variants differ only in which container method they
		// call; this class adds no threading of its own.
		m_routing_container.sendToDestinationContainerAsynchronously(destination_context, message_context);

	}

	
	/*
	 * @see com.sap.jms.server.service.RoutingService.sendToSessionContainerAsynchronously
	 */
	public void sendToSessionContainerAsynchronously(MessageContext message_context)
			throws JMSException {

		m_routing_container.sendToSessionContainerAsynchronously(message_context);

	}
	
	
	/*
	 * @see com.sap.jms.server.service.RoutingService.sendToSessionContainerSynchronously
	 */
	public void sendToSessionContainerSynchronously(MessageContext message_context)
			throws JMSException {

		m_routing_container.sendToSessionContainerSynchronously(message_context);

	}

	
}
