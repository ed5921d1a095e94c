/*
 * Final step before a message context goes back to the dispatcher: it offers the context to its
 * handlers, copies the request ID onto any response, and then hands the context to the routing
 * service. A JMSException is replaced by a server exception response, while failures building that
 * response or sending to the dispatcher are logged and not rethrown.
 */
package com.sap.jms.server.sessioncontainer;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketFactory;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;

import javax.jms.JMSException;

/**
 * This class handles the interaction with the dispatcher
 */
public class OutboundBus {

    ServiceContext m_service_context;
    
    RoutingService m_routing_service;
    
    Handler[] m_handlers;
    

	public OutboundBus(ServiceContext service_context) {
		m_service_context = service_context;
        m_routing_service = m_service_context.getRoutingService();
		registerHandlers();
	}
	
	
	private void registerHandlers() {
		// No handlers are registered, so the loop in enqueue does nothing and every context goes
		// straight to ID stamping and dispatch.
		m_handlers = new Handler[0];
	}
	
	
	public void enqueue(MessageContext message_context) {
		long request_id = 0;
		try {
            for(int i = 0; i < m_handlers.length; ++i) {
                Handler handler = m_handlers[i];
                if(handler != null && handler.canProcess(message_context)) {
                    handler.process(message_context);
                    break;
                }
            }    
            Packet request = message_context.getRequest();
            Packet response = message_context.getResponse();
            // With no request the ID stays 0, so any response is stamped 0.
            if(request != null)
                request_id = request.getRequestID();
            if(response != null)
                response.setRequestID(request_id);
        }
        catch(JMSException ex) {
            try {
                PacketFactory packet_factory = m_service_context.getPacketFactory();
                Packet response = packet_factory.createServerExceptionResponse(ex);
                response.setRequestID(request_id);
                message_context.setResponse(response);
            }
            catch(Exception ex2) {
                LogService log_service = message_context.getServiceContext().getLogService();
                log_service.exception("server.sessioncontainer.OutboundBus.enqueue()", ex2);
            }
        }
        finally {
        	// send to the dispatcher
            try {
                m_routing_service.sendToDispatcher(message_context);
            }
            catch(Exception ex2) {
                LogService log_service = message_context.getServiceContext().getLogService();
                log_service.exception("server.sessioncontainer.OutboundBus.enqueue()", ex2);
            }
        }
	}
	
}
