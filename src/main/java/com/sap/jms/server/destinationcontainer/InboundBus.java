package com.sap.jms.server.destinationcontainer;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.context.impl.ServiceContextImpl;
import com.sap.jms.server.destinationcontainer.handler.AcknowledgeHandler;
import com.sap.jms.server.destinationcontainer.handler.AgentHandler;
import com.sap.jms.server.destinationcontainer.handler.JMSMessageHandler;
import com.sap.jms.server.destinationcontainer.handler.RecoverHandler;
import com.sap.jms.server.destinationcontainer.handler.SubscriptionHandler;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.LogService;

/**
 * The inbound "bus" / "queue" of the depot container.
 */
public class InboundBus {

	/**
	 * The service context
	 */
	ServiceContext m_service_context;
	
	/**
	 * The way to the outbound bus
	 */
	private OutboundBus outboundBus;
	
	/**
	 * The acknowledge handler
	 */
	private AcknowledgeHandler m_acknowledge_handler;
	
	/**
	 * The agent handler
	 */
	private AgentHandler m_agent_handler;
	
	/**
	 * The JMS message handler
	 */
	private JMSMessageHandler m_jms_message_handler;
	
	/**
	 * The recover handler
	 */
	private RecoverHandler m_recover_handler;
	
	/**
	 * The subscription handler
	 */
	private SubscriptionHandler m_subscription_handler;
	
	/**
	 * Constructor
	 * 
	 * @param service_context The service context
	 * @param outboundBus The way to the outbound bus
	 */
	public InboundBus(ServiceContextImpl service_context, OutboundBus outboundBus) {
		// The handlers are created once here and shared by every enqueue call.
		m_service_context = service_context;
		this.outboundBus = outboundBus;
		registerHandlers();
	}

	/**
	 * Registers all handlers
	 */
	private void registerHandlers() {
		m_acknowledge_handler = new AcknowledgeHandler();
		m_agent_handler = new AgentHandler();
		m_jms_message_handler = new JMSMessageHandler();
		m_recover_handler = new RecoverHandler();
		m_subscription_handler = new SubscriptionHandler();
	}

	/**
	 * We use this method to enqueue a message here. This method is being called by the
	 * object/thread that receives requests from the routing container.
	 * 
	 * @param message_context The message context
	 */
	public void enqueue(MessageContext message_context) {
		// Runs on the caller's thread. The outcome is delivered only through setResponse and is
		// never thrown. Failures are logged and answered with a server exception response.
		Packet packet = message_context.getRequest();
		Packet response = null;
		try {
			// Dispatch by packet type; positive types are JMS messages.
			switch(packet.getPacketType()) {
				case PacketTypes.AGENT_SUBSCRIPTIONS_REMOVE_REQUEST:
				case PacketTypes.AGENT_SET_CONSUMER_STATE_REQUEST:
				case PacketTypes.AGENT_REMOVE_REQUEST:
				case PacketTypes.START_MESSAGE_DELIVERY_REQUEST:
				case PacketTypes.CONSUMER_REFRESH_REQUEST:
				case PacketTypes.QUEUE_BROWSER_CREATE_REQUEST:
				case PacketTypes.PRODUCER_CREATE_REQUEST:
				case PacketTypes.CONSUMER_CREATE_REQUEST:
					response = m_agent_handler.process(message_context);
					break;
				case PacketTypes.AGENT_ACKNOWLEDGE_REQUEST:
					response = m_acknowledge_handler.process(message_context);
					break;
				case PacketTypes.AGENT_RECOVER_REQUEST:
					response = m_recover_handler.process(message_context);
					break;
				case PacketTypes.SUBSCRIPTION_CREATE_REQUEST:
				case PacketTypes.SUBSCRIPTION_REMOVE_REQUEST:
					response = m_subscription_handler.process(message_context);
					break;
				// Positive types go to the JMS message handler. Zero and any unlisted negative
				// type are rejected as ILLEGAL_PACKET and answered through the catch below.
				default: {
					if(packet.getPacketType() > 0) {
						response = m_jms_message_handler.process(message_context);
					}
					else {
						throw new JMSServerException(JMSExceptionEnum.ILLEGAL_PACKET);
					}
				}
			}
			message_context.setResponse(response);
		}
		catch(Exception ex) {
			LogService log_service = message_context.getServiceContext().getLogService();
			log_service.exception(LogService.INFO, "server.destinationcontainer.InboundBus.enqueue()", ex);
			
			// Create an exception response and send it back to the client.
			try {
				PacketFactory packet_factory = m_service_context.getPacketFactory();
				response = packet_factory.createServerExceptionResponse(ex);
				message_context.setResponse(response);
			}
			catch(Exception ex2) {
				// If even the exception response cannot be built, setResponse is not called and
				// the context keeps its earlier response.
				log_service.exception("server.destinationcontainer.InboundBus.enqueue()", ex2);
			}
		}
	}
	
}
