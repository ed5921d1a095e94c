/*
 * Builds the session container's own service context around a file-based transaction log and wires
 * the two buses, then routes traffic. Requests from the dispatcher enter the inbound bus, while
 * messages from the router skip it and go straight to the outbound bus for delivery to the
 * dispatcher.
 */
package com.sap.jms.server.sessioncontainer;

import com.sap.jms.server.BaseContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.routingcontainer.RoutingReceiver;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.sessioncontainer.context.impl.ServiceContextImpl;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLogFileImpl;

import javax.jms.JMSException;

/**
 * The Session Container processes all incoming JMS Messages and will
 * enqueue them to the corresponding Destination Container.
 */
public class SessionContainer extends BaseContainer implements RoutingReceiver {

    private InboundBus m_inbound_bus;
    private OutboundBus m_outbound_bus;
    
	public SessionContainer(JMSServerInstance server_instance, BaseServiceContext service_context) throws JMSException {
		super(server_instance);
        // create TransactionLogFileImpl
        TransactionLog tx_log = new TransactionLogFileImpl(service_context);
        // create ServiceContextImpl
        ServiceContextImpl scontext = new ServiceContextImpl(service_context, tx_log);
        // Stored in the inherited service context field that the synchronous router path and
        // destination deletion read; the outbound bus is created before the inbound bus because
        // the inbound bus takes it as its forwarding target.
        m_service_context = scontext;
	    // create OutboundBus
        m_outbound_bus = new OutboundBus(scontext);
        // create InboundBus
        m_inbound_bus = new InboundBus(scontext, m_outbound_bus);
	}
	
	public void receiveFromDispatcher(MessageContext message_context) throws JMSException {
		m_inbound_bus.enqueue(message_context);
	}
	
	public void receiveFromRouterAsynchronously(MessageContext message_context) throws JMSException {
        m_outbound_bus.enqueue(message_context);
	}
	
    public void receiveFromRouterSynchronously(MessageContext message_context) throws JMSException {
    	m_outbound_bus.enqueue(message_context);
    	// The response is replaced only after the outbound bus has already sent the context to the
    	// dispatcher, so the synchronous caller sees the internal message response rather than
    	// what was dispatched.
    	message_context.setResponse(m_service_context.getPacketFactory().createInternalMessageResponse());
    }
	
   public void onDestinationDelete(String destination_name) {
        RegistryService registry_service = m_service_context.getRegistryService();
        registry_service.unregisterDestinationContext(destination_name);
    }
	
    /**
     * Drops every reference, so any receive or destination-delete call made afterwards fails with
     * a NullPointerException.
     */
    public void stop() {
       m_outbound_bus = null;
       m_inbound_bus = null;
       m_service_context = null;
       m_server_instance = null;
    }
}
