/*
 * Takes each request arriving from the dispatcher, offers it to a fixed, ordered list of handlers,
 * and routes any request the handlers did not finish to the destination container named by the
 * packet's destination ID. Whatever the outcome, a response (or null) is stored on the message
 * context and the context is passed on to the outbound bus. Failures are logged and turned into a
 * server exception response carrying the original request ID.
 */
package com.sap.jms.server.sessioncontainer;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketFactory;
import com.sap.jms.protocol.PacketWithDestinationID;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.handler.AcknowledgeHandler;
import com.sap.jms.server.sessioncontainer.handler.ConnectionHandler;
import com.sap.jms.server.sessioncontainer.handler.ConsumerHandler;
import com.sap.jms.server.sessioncontainer.handler.DestinationHandler;
import com.sap.jms.server.sessioncontainer.handler.ProducerHandler;
import com.sap.jms.server.sessioncontainer.handler.QueueBrowserHandler;
import com.sap.jms.server.sessioncontainer.handler.SessionHandler;

import javax.jms.JMSException;

/**
 * This class handles the interaction with receivers.
 */
public class InboundBus {

    final static String log_component_name = "server.sessioncontainer.InboundBus";
    
    ServiceContext m_service_context;
    RegistryService m_registry_service;
    RoutingService m_routing_service;
    
    OutboundBus m_outbound_bus;
    
    /**
     * Handlers are tried in array order and the first whose canProcess accepts a request handles
     * it, so the order decides which one wins when several match.
     */
    Handler[] m_handlers;
		
    
	public InboundBus(ServiceContext service_context, OutboundBus outbound_bus) {
		m_service_context = service_context;
		m_routing_service = m_service_context.getRoutingService();
		m_registry_service = m_service_context.getRegistryService();
		
		m_outbound_bus = outbound_bus;
		
		registerHandlers();
	}
	
	
	private void registerHandlers() {
		// The array holds exactly the seven handlers below; adding one means raising this size, or
		// the extra store throws ArrayIndexOutOfBoundsException.
		m_handlers = new Handler[7];
		int num_handlers = 0;
		m_handlers[num_handlers++] = new SessionHandler();
		m_handlers[num_handlers++] = new AcknowledgeHandler();
		m_handlers[num_handlers++] = new ProducerHandler();
		m_handlers[num_handlers++] = new ConsumerHandler();
		m_handlers[num_handlers++] = new QueueBrowserHandler();
		m_handlers[num_handlers++] = new DestinationHandler();
		m_handlers[num_handlers++] = new ConnectionHandler();
	}
	
	
    /**
     * Resolves a destination only for packets that carry a destination ID; an unregistered ID
     * fails with UNKNOWN_DESTINATION_ID and any other packet type with ILLEGAL_PACKET, and process
     * turns either into an exception response.
     */
    private final DestinationContext getDestinationContext(MessageContext message_context) throws JMSException {
        Packet request = message_context.getRequest();
        if(request instanceof PacketWithDestinationID) {
            int destination_id = ((PacketWithDestinationID)request).getDestinationID();
            DestinationContext destination_context = m_registry_service.getDestinationContext(destination_id);
            if(destination_context == null)
                throw new JMSServerException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] {new Integer(destination_id)});
            return destination_context;
        }            
        throw new JMSServerException(JMSExceptionEnum.ILLEGAL_PACKET);
    }


	public void enqueue(MessageContext message_context) {
		process(message_context);
	}
	

	private final void process(MessageContext message_context) {
		// Starts at 0 so that an exception thrown before the request ID is read still yields a
		// response stamped with ID 0.
		long request_id = 0;
        Packet response = null;
		try {
            // State 1 is set before the handlers run; the check after the loop routes the request
            // onward unless the state has become 2 by then.
            message_context.setState((byte) 1);
			request_id = message_context.getRequest().getRequestID();
            Handler handler;
        	for(int i = 0; i < m_handlers.length; ++i) {
                handler = m_handlers[i];
                if(handler != null && handler.canProcess(message_context)) {
                    response = handler.process(message_context);
                    break;
                }
            }
            
            // not yet processed by a handler: route to the destination container
            if(message_context.getState() != 2) {
                DestinationContext destination_context = getDestinationContext(message_context);
                m_routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
                response = message_context.getResponse();
            }

            // A handler or the destination container may leave no response, in which case null is
            // forwarded; otherwise the response is tied back to the request ID.
            if(response != null)
                response.setRequestID(request_id);
        }
        catch(Exception ex) {
            LogService log_service = message_context.getServiceContext().getLogService();
            log_service.exception(log_component_name, ex);
            // If building the error response itself fails, the second exception is only logged and
            // the finally block still forwards the context.
            try {
                PacketFactory packet_factory = m_service_context.getPacketFactory();
                response = packet_factory.createServerExceptionResponse(ex);
                response.setRequestID(request_id);
            }
            catch(Exception ex2) {
                log_service.exception(log_component_name, ex2);
            }           
        }
        finally {
            // send to next step in outbound bus
            message_context.setResponse(response);
        	m_outbound_bus.enqueue(message_context);
        }
	}
	
}
