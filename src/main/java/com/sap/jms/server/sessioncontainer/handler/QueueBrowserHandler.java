/*
 * Handles queue browser requests within a session: process dispatches on the request's packet type
 * to a create, close or enumeration path, and each path sets the message context state to 2 before
 * returning. Creation resolves the destination, refuses a temporary destination from another
 * connection and checks browse permission. It then allocates a browser context and writes its ID
 * and the destination ID onto the request before registering the destination and routing the
 * request synchronously to the destination container. Close and enumeration both look up the
 * browser in the session by the ID in the request; enumeration starts it and close unregisters it.
 */
package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.QueueBrowserCloseRequest;
import com.sap.jms.protocol.notification.QueueBrowserCreateRequest;
import com.sap.jms.protocol.notification.QueueBrowserEnumerationRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;
import com.sap.jms.server.sessioncontainer.context.CommonContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

/**
 * Used to handle messages according to the queue browser state.
 */
public class QueueBrowserHandler extends HandlerImpl implements Handler {

	public boolean canProcess(MessageContext message_context) throws JMSException {
		// Both this method and process read the request without a null check, so a request must be
		// present in the context.
		int type = message_context.getRequest().getPacketType();
	    return type == PacketTypes.QUEUE_BROWSER_CREATE_REQUEST || type == PacketTypes.QUEUE_BROWSER_CLOSE_REQUEST || type == PacketTypes.QUEUE_BROWSER_ENUMERATION_REQUEST;
	}

	public Packet process(MessageContext message_context) throws JMSException {
		Packet request = message_context.getRequest();

		int type = request.getPacketType();
		switch (type) {
			case PacketTypes.QUEUE_BROWSER_CREATE_REQUEST:
				return onCreateRequest(message_context);
			case PacketTypes.QUEUE_BROWSER_CLOSE_REQUEST:
				return onCloseRequest(message_context);
			case PacketTypes.QUEUE_BROWSER_ENUMERATION_REQUEST:
				return onEnumerationRequest(message_context);
			default:
				throwCannotHandleRequestException(message_context);
				break;
		}

		return null;
	}
  
	private Packet onCreateRequest(MessageContext message_context) throws JMSException {
		QueueBrowserCreateRequest request = (QueueBrowserCreateRequest)message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
		ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
		SecurityService security_service = service_context.getSecurityService();
		RegistryService registry_service = service_context.getRegistryService();
		RoutingService routing_service = service_context.getRoutingService();
    ConnectionContext connection_context = message_context.getConnectionContext();
		String destination_name = request.getDestinationName();
		DestinationContext destination_context = null;

		destination_context = registry_service.createDestinationContext(destination_name, (byte) 0);
		
		// A temporary destination may be browsed only from the connection whose unique ID matches
		// the destination's connection ID. Any other connection gets
		// TEMPORARY_CONSUMER_FROM_OTHER_CONNECTION before the permission check and before any
		// browser context is created.
		if( destination_context.isTemporary() &&
				destination_context.getConnectionID() != connection_context.getUniqueID()){
			throw new JMSServerException(JMSExceptionEnum.TEMPORARY_CONSUMER_FROM_OTHER_CONNECTION, new Object[]{destination_name});
		}
		
		SecurityContext security_context = message_context.getSecurityContext();
		security_service.checkDestinationBrowsePermission(security_context, destination_context);

		BrowserContext browser_context = registry_service.createBrowserContext(destination_context);
		
		request.setBrowserID(browser_context.getID());
		request.setDestinationID(destination_context.getID());
		
		// If registering or routing fails, the destination is unregistered only when its reference
		// count is zero. The exception then propagates before the browser is added to the session.
		try{
		  registry_service.registerDestinationContext(destination_context);
		  routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
		}
		catch(JMSException ex){
		  if( destination_context.getReferenceCount() == 0 ){
		    registry_service.unregisterDestinationContext(destination_name);
		  }
		  throw ex;
		}
		
		session_context.registerContext(browser_context);
		
		message_context.setState((byte) 2);
		// Unlike the producer path, no response packet is built here. The method returns whatever
		// response the message context holds after the synchronous routing call.
		return message_context.getResponse();
	}

	private Packet onCloseRequest(MessageContext message_context) throws JMSException {
		QueueBrowserCloseRequest request = (QueueBrowserCloseRequest)message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
			
		CommonContext browser_context = session_context.getContext(request.getBrowserID());
		// The destination ID is read while the browser is still registered in the session, because
		// the lookup goes through the session. That ID is sent back in the close response, which
		// is built with the consumer close factory method.
		int destination_id = browser_context.getDestinationContext().getID();
		
		session_context.unregisterContext(request.getBrowserID());

		message_context.setState((byte) 2);
		return m_packet_factory.createConsumerCloseResponse(session_context.getID(), request.getBrowserID(), destination_id);
	}

  // A request to send all the available QueueBrowser messages to the client.
	private Packet onEnumerationRequest(MessageContext message_context) throws JMSException {
		QueueBrowserEnumerationRequest request = (QueueBrowserEnumerationRequest)message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
			
		// The browser is found in the session by the request's ID, and start begins sending its
		// messages. The response carries the ID taken from the context itself.
		CommonContext browser_context = session_context.getContext(request.getBrowserID());

    // Start the messages being sent from the referenced QueueBrowserContext
    browser_context.start();

	  message_context.setState((byte) 2);
	  return m_packet_factory.createQueueBrowserEnumerationResponse(session_context.getID(), browser_context.getID());
	}
}
