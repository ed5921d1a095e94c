package com.sap.jms.server.destinationcontainer;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.service.RoutingService;

import javax.jms.JMSException;

/**
 * The outbound bus / queue that queues messages (and other signals) back to the session
 * container that originated the request.
 */
public class OutboundBus {

	/**
	 * The depot container service context
	 */
	private ServiceContext m_service_context = null;

	/**
	 * The routing service
	 */
	private RoutingService m_routing_service = null;
	
	/**
	 * Constructor
	 * 
	 * @param service_context The depot container service context
	 */
	public OutboundBus(ServiceContext service_context) {
		// The routing service is fetched once here. Later changes in the service context are not
		// picked up.
		m_service_context = service_context;
		m_routing_service = service_context.getRoutingService();
	}

	/**
	 * We use this method to send messages or other signals back to the session container.
	 * 
	 * @param message_context The message context
	 * @throws JMSException If the routing service fails to send
	 */
	public void enqueue(MessageContext message_context) throws JMSException {
		// Sends on the caller's thread. Routing failures reach the caller as JMSException.
		m_routing_service.sendToSessionContainerSynchronously(message_context);
	}

	/**
	 * Wraps the packet as response in a new message context and sends it back synchronously
	 * 
	 * @param packet The packet to send
	 * @throws JMSException If the routing service fails to send
	 */
	public void enqueue(Packet packet) throws JMSException {
		// Only the response is set. The request, parent, service context and state stay at their
		// defaults.
		MessageContextImpl messageContext = new MessageContextImpl();
		messageContext.setResponse(packet);
		enqueue(messageContext);
	}
	
}
