package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.MessageAcknowledgeRequest;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.CommonContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

/**
 * Handles all
 * <code>MessageAcknowledgeRequests</code> which acknowledge processed messages
 * by a consumer. The acknowledge request is forwarded to the destination
 * container(s) of the consumers as <code>AgentAcknowledgeRequest</code>.
 * 
 * @see MessageAcknowledgeRequest
 * @see AgentAcknowledgeRequest
 */
public class AcknowledgeHandler extends HandlerImpl implements Handler {

	/**
	 * @see Handler#canProcess(MessageContext)
	 */
	@Override
    public boolean canProcess(MessageContext message_context) throws JMSException {
		// canProcess and process must accept the same packet type; process throws for any other
		// type, so the two checks have to change together.
		int type = message_context.getRequest().getPacketType();

		// message acknowledge request
		if (type == PacketTypes.MESSAGE_ACKNOWLEDGE_REQUEST) {
			return true;
		}

		return false;
	}

	/**
	 * @see Handler#process(MessageContext)
	 */
	@Override
    public Packet process(MessageContext message_context) throws JMSException {
		Packet response = null;
		Packet request = message_context.getRequest();

		if (request.getPacketType() == PacketTypes.MESSAGE_ACKNOWLEDGE_REQUEST) {
			response = onAcknowledgeRequest(message_context);
		} else {
			throwCannotHandleRequestException(message_context);
		}

		return response;
	}

	/**
	 * Collects the distinct destinations of the acknowledging consumers. If all
	 * consumers belong to one destination, a single acknowledge request is sent
	 * to it; otherwise one request per consumer is sent to its destination.
	 * 
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onAcknowledgeRequest(MessageContext message_context) throws JMSException {
		MessageAcknowledgeRequest request = (MessageAcknowledgeRequest) message_context.getRequest();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();

		RegistryService registry_service = service_context.getRegistryService();
		RoutingService routing_service = service_context.getRoutingService();
		SessionContext session_context;

		long[] consumer_ids = request.getConsumerIDs();
		int[] message_counts = request.getMessageCounts();
		// Consumer IDs and message counts are paired by index, so both arrays must be present and
		// of equal length; a mismatch is rejected before any consumer is looked up or anything is
		// forwarded.
		if (consumer_ids == null || message_counts == null || consumer_ids.length != message_counts.length) {
			throw new JMSException("Malformed acknowledge request");
		}
		session_context = message_context.getSessionContext();
		ConsumerContext[] consumer_contexts = new ConsumerContext[consumer_ids.length];
		DestinationContext[] destination_contexts = new DestinationContext[consumer_ids.length];
		int destination_count = 0;

		// look up the consumers and collect their distinct destinations
		for (int i = 0; i < consumer_ids.length; i++) {
			CommonContext session_consumer = session_context.getContext(consumer_ids[i]);
			consumer_contexts[i] = registry_service.getConsumerContext(consumer_ids[i]);
			// A consumer must be known both to this session and to the registry. One unknown ID
			// fails the whole request before anything is sent, so no consumer is partly
			// acknowledged.
			if (session_consumer == null || consumer_contexts[i] == null) {
				throw new JMSException("Unknown consumer ID " + consumer_ids[i] + " in acknowledge request");
			}
			DestinationContext destination_context = consumer_contexts[i].getDestinationContext();

			// Destinations are compared by reference, so only the identical context object counts
			// as a duplicate. For example, consumers on destinations A, B, A give
			// destination_count 2 and destination_contexts [A, B].
			int j = 0;
			while (j < destination_count && destination_contexts[j] != destination_context) {
				j++;
			}
			if (j >= destination_count) {
				destination_contexts[destination_count++] = destination_context;
			}
		}

		// With an empty consumer array destination_count stays 0, so the loop below sends nothing,
		// but the session is still reset and a response is returned.
		try {
			if (destination_count == 1) {
				// all messages go to the same destination
				Packet new_request = m_packet_factory.createAgentAcknowledgeRequest(destination_contexts[0].getID(), consumer_ids, message_counts);
				((MessageContextImpl) message_context).initialize(new_request);
				
				// The message context now carries the agent request, so routing forwards that
				// request and not the client's request.
				routing_service.sendToDestinationContainerSynchronously(destination_contexts[0], message_context);
			} else {
				// the acknowledge request spans multiple destinations,
				// so send acknowledge requests one by one
				for (int i = 0; i < consumer_contexts.length; i++) {				
					// destination of the next consumer
					DestinationContext destination_context = consumer_contexts[i].getDestinationContext();
					
					// create an Agent Acknowledge request for the single destination
					// the Agent Acknowledge request contains only one destinationID 
					Packet new_request = new AgentAcknowledgeRequest(destination_context.getID(), consumer_ids[i], message_counts[i]);
					
					// set new request as embedded packet
					((MessageContextImpl) message_context).initialize(new_request);
					
					// send to the destination context determined above
					routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
				}
			}

			// reset SessionContext
			session_context = message_context.getSessionContext();
			// The session is reset only after every send has succeeded; an exception from a send
			// skips the reset but still passes through the finally block.
			session_context.reset();
		}
		finally {
			// switch back to original MessageAcknowledgeRequest
			((MessageContextImpl) message_context).initialize(request);

			// processing finished
			message_context.setState((byte) 2);
		}

		// By this point the finally block has restored the original request and set state 2,
		// whether or not the sends succeeded.
		return m_packet_factory.createMessageAcknowledgeResponse();
	}

}

// eof AcknowledgeHandler.java
