/*
 * Handles producer lifecycle requests within a session: process dispatches on the request's packet
 * type to a create path or a close path. Each path sets the message context state to 2 and returns
 * a response built by the inherited packet factory. Creation resolves the destination through the
 * registry, checks produce permission and allocates a producer context. It then writes the new
 * producer and destination IDs onto the request, registers the destination and routes the request
 * synchronously to the destination container, and only then adds the producer to the session.
 * Closing only removes the producer from the session by its ID.
 */
package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.ProducerCloseRequest;
import com.sap.jms.protocol.notification.ProducerCreateRequest;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

/**
 * Used to handle messages according to the producer state.
 */
public class ProducerHandler extends HandlerImpl implements Handler {
	/**
	 * Reads the request without a null check, so it expects a request to be present; only producer
	 * create and close requests are accepted.
	 */
	public boolean canProcess(MessageContext message_context)  throws JMSException {
		int type = message_context.getRequest().getPacketType();
		return type == PacketTypes.PRODUCER_CREATE_REQUEST || type == PacketTypes.PRODUCER_CLOSE_REQUEST;
	}
    
	public Packet process(MessageContext message_context) throws JMSException {
		Packet request, response;
		int type;

		// A request takes precedence. A response is looked at only when no request is present, and
		// since no response type is handled here, every response goes to
		// throwCannotHandleRequestException.
		if (null != (request = message_context.getRequest())) {
			type = request.getPacketType();
			switch (type) {
				case PacketTypes.PRODUCER_CREATE_REQUEST:
					return onCreateRequest(message_context);
				case PacketTypes.PRODUCER_CLOSE_REQUEST:
					return onCloseRequest(message_context);
				default:
					throwCannotHandleRequestException(message_context);
					break;
			}
		} else if (null != (response = message_context.getResponse())) {
			type = response.getPacketType();
			switch (type) {
				default:
					throwCannotHandleRequestException(message_context);
					break;
			}
		}

		// Reached if throwCannotHandleRequestException returns, or if the context has neither a
		// request nor a response.
		return null;
	}
  
	private Packet onCreateRequest(MessageContext message_context) throws JMSException {
		ProducerCreateRequest request = (ProducerCreateRequest)message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
		ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
		SecurityService security_service = service_context.getSecurityService();
		RegistryService registry_service = service_context.getRegistryService();
		RoutingService routing_service = service_context.getRoutingService();
		
		String destination_name = request.getDestinationName();
		DestinationContext destination_context = registry_service.createDestinationContext(destination_name, request.getType());
		SecurityContext security_context = message_context.getSecurityContext();
		// If this check throws, no producer context has been created and nothing has been
		// registered yet.
		security_service.checkDestinationProducePermission(security_context, destination_context);
		ProducerContext producer_context = registry_service.createProducerContext(destination_context);
		
		// The IDs are written into the request before it is routed, so the destination container
		// receives them through the message context.
		request.setProducerID(producer_context.getID());
		request.setDestinationID(destination_context.getID());

		try{
		  registry_service.registerDestinationContext(destination_context);
		  routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
		}
		catch(JMSException ex){
		  // The destination is unregistered by name only when its reference count is zero, so a
		  // destination that other contexts still reference stays registered. Rethrowing means the
		  // producer is never added to the session when routing fails.
		  if( destination_context.getReferenceCount() == 0 ){
		    registry_service.unregisterDestinationContext(destination_name);
		  }
		  throw ex;
		}
		
		session_context.registerContext(producer_context);

		message_context.setState((byte) 2);
		return m_packet_factory.createProducerCreateResponse(session_context.getID(), producer_context.getID());
	}

	private Packet onCloseRequest(MessageContext message_context) throws JMSException {
		ProducerCloseRequest request = (ProducerCloseRequest)message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
			
		session_context.unregisterContext(request.getProducerID());

		message_context.setState((byte) 2);
		return m_packet_factory.createProducerCloseResponse(session_context.getID(), request.getProducerID());
	}
}
