package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.ConsumerCloseRequest;
import com.sap.jms.protocol.notification.ConsumerCreateRequest;
import com.sap.jms.protocol.notification.SubscriptionRemoveRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.server.sessioncontainer.context.CommonContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

/**
 * Handles all consumer-related requests such as creating and closing consumers.
 */
public class ConsumerHandler extends HandlerImpl implements Handler {

	@Override
    public boolean canProcess(MessageContext message_context) throws JMSException {
		int type = message_context.getRequest().getPacketType();

		// create consumer, close consumer and remove subscription requests
		if (type == PacketTypes.CONSUMER_CREATE_REQUEST
			|| type == PacketTypes.CONSUMER_CLOSE_REQUEST
			|| type == PacketTypes.SUBSCRIPTION_REMOVE_REQUEST) {

			return true;
		} else {
			return false;
		}
	}

	@Override
    public Packet process(MessageContext message_context) throws JMSException {
		Packet packet;
		
		// A request takes precedence over a response. A message context that carries only a
		// response always ends in the cannot-handle exception.
		if ((packet = message_context.getRequest()) != null) {
			switch (packet.getPacketType()) {
			case PacketTypes.CONSUMER_CREATE_REQUEST:
				return onCreateRequest(message_context);

			case PacketTypes.CONSUMER_CLOSE_REQUEST:
				return onCloseRequest(message_context);

			case PacketTypes.SUBSCRIPTION_REMOVE_REQUEST:
				return onSubscriptionRemoveRequest(message_context);

			default:
				throwCannotHandleRequestException(message_context);
			}
		} else if ((packet = message_context.getResponse()) != null) {
			switch (packet.getPacketType()) {
			default:
				throwCannotHandleRequestException(message_context);
			}
		}

		// Never reached
		return null;
	}

	/**
	 * Processes a <code>ConsumerCreateRequest</code> and returns the
	 * response. Additionally a new consumer context
	 * and if necessary a new destination context is created and registered.
	 * 
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onCreateRequest(MessageContext message_context) throws JMSException {
		ConsumerCreateRequest request = (ConsumerCreateRequest) message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
		SecurityService security_service = service_context.getSecurityService();
		RegistryService registry_service = service_context.getRegistryService();
		RoutingService routing_service = service_context.getRoutingService();
		ConnectionContext connection_context = message_context.getConnectionContext();
		
		JMSServerInstanceMBean info = null;

		DestinationContext destination_context;
		String destination_name = request.getDestinationName();
		String subscription_name = request.getSubscriptionName();
		boolean isNoLocal = request.isNoLocal();
		boolean isDurable = false;
		long old_connection_id = 0;
		boolean old_no_local = false;
		// An empty subscription name means a non-durable consumer. Otherwise the configured
		// subscription's previous connection ID and noLocal flag are read before the create is
		// routed; both stay 0 and false when no subscription is configured.
		if (! subscription_name.equals("") ) {
			isDurable = true;
			info = service_context.getConfigurationService().getInstanceInfo();
			DurableSubscriptionMBean durableBean = info.getDurableSubscription(subscription_name);
			if (durableBean != null) {
				old_connection_id = durableBean.getConnectionID();
				old_no_local = durableBean.getNoLocal();
			}
		}

		// create or find a runtime context of that destination
		destination_context = registry_service.createDestinationContext(destination_name, request.getType());

		// a temporary destination may only be consumed from the connection that created it
		if (destination_context.isTemporary()
				&& (destination_context.getConnectionID() != connection_context.getUniqueID())) {
			throw new JMSServerException(JMSExceptionEnum.TEMPORARY_CONSUMER_FROM_OTHER_CONNECTION, new Object[] { destination_name });
		}

		// check permissions on the destination
		SecurityContext security_context = message_context.getSecurityContext();
		// The permission check runs after the temporary-destination check and before any consumer
		// context is created, so a denied consumer gets no consumer ID.
		security_service.checkDestinationConsumePermission(security_context, destination_context);

		// create consumer context and set its id in the request
		ConsumerContext consumer_context = registry_service.createConsumerContext(destination_context);
		// The consumer ID, destination ID and connection ID are written into the request itself,
		// because this same request is routed to the destination container.
		request.setConsumerID(consumer_context.getID());

		// set up this request
		request.setDestinationID(destination_context.getID());
		// set up connection id
		request.setConnectionID(connection_context.getUniqueID());

		// send createconsumer request to the destination
		try {
			// Registration happens inside the try, so a failed send can undo it. The destination
			// is unregistered only when nothing else references it.
			registry_service.registerDestinationContext(destination_context);
			routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
		}
		catch (JMSException ex) {
			// undo the registration to clean it up
			if(destination_context.getReferenceCount() == 0)
				registry_service.unregisterDestinationContext(destination_name);
			// The original exception is rethrown, and the consumer context is not registered in
			// the session.
			throw ex;
		}

		// register the consumer context in the session
		session_context.registerContext(consumer_context);

		// Durable-subscription bookkeeping runs only after the destination container has accepted
		// the consumer.
		if (isDurable) {
			// remove subscription from old connectionId, if necessary
			ConnectionContext old_connection_context = registry_service.getConnectionContext(old_connection_id);
			// The noLocal entry is removed from the previous connection only if that connection
			// still exists and the old subscription was noLocal.
			if ( old_connection_context != null && old_no_local ) {
				old_connection_context.removeDurableSubscription(destination_context.getID());
			}

			// add subscription to current connectionId
			if (isNoLocal) {
				connection_context.addDurableSubscription(destination_context.getID());
			}
		}
		
		// should be completed
		message_context.setState((byte) 2);

		// The response is the one the destination container placed in the message context during
		// the synchronous send.
		return message_context.getResponse();
	}

	/**
	 * Processes a <code>ConsumerCloseRequest</code> and returns a
	 * <code>ConsumerCloseResponse</code>. Additionally the consumer context
	 * is removed from the session by the
	 * <code>unregisterContext()</code> method.
	 * 
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onCloseRequest(MessageContext message_context) throws JMSException {
		ConsumerCloseRequest request = (ConsumerCloseRequest) message_context.getRequest();
		SessionContext session_context = message_context.getSessionContext();

		CommonContext consumer_context = session_context.getContext(request.getConsumerID());
		// The destination ID is read before the consumer is unregistered, because the close
		// response still needs it afterwards.
		int destination_id = consumer_context.getDestinationContext().getID();
		int consumed_msgs = request.getConsumedMessages();

		session_context.unregisterContext(request.getConsumerID(), consumed_msgs);

		message_context.setState((byte) 2);

		return m_packet_factory.createConsumerCloseResponse(session_context.getID(), request.getConsumerID(), destination_id);
	}

	/**
	 * Remove Durable Subscription and Response
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onSubscriptionRemoveRequest(MessageContext message_context) throws JMSException {
		SubscriptionRemoveRequest request = (SubscriptionRemoveRequest) message_context.getRequest();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
		RegistryService registry_service = service_context.getRegistryService();
		RoutingService routing_service = service_context.getRoutingService();
		
		DestinationContext destination_context = null;


		String subscription_name = request.getSubscriptionName();
		JMSServerInstanceMBean info = service_context.getConfigurationService().getInstanceInfo();
		
		DurableSubscriptionMBean durableBean = info.getDurableSubscription(subscription_name);
		
		if (durableBean == null) {
			// An unknown subscription name is reported as an invalid destination.
			throw new JMSServerInvalidDestinationException(JMSExceptionEnum.SUBSCRIPTION_NOT_FOUND, new Object[] { subscription_name });

		}
		
		// get additional informations from durableBean
		String destination_name = durableBean.getDestinationName();
		long consumer_id = durableBean.getConsumerID();
		long reg_connection_id = durableBean.getConnectionID();
		boolean isNoLocal = durableBean.getNoLocal();
		
		// if a subscription is active on a different connection, we cannot remove it
		long connection_id = message_context.getConnectionContext().getUniqueID();
		// An active subscription can be removed only from the connection it is registered on; an
		// inactive subscription can be removed from any connection.
		if ( durableBean.isActive() && reg_connection_id != connection_id) {
			throw new JMSServerException(JMSExceptionEnum.ACTIVE_SUBSCRIPTION_ON_OTHER_CONNECTION);
		}

		// create or find a runtime context of that destination
		destination_context = registry_service.createDestinationContext(destination_name, ((byte) 1));

		// check whether consumer is still present
		ConsumerContext consumer_context = registry_service.getConsumerContext(consumer_id);
		// Removal is refused while the subscription's consumer is still registered.
		if (consumer_context != null) {
			throw new JMSServerException(JMSExceptionEnum.SUBSCRIPTION_SESSION_NOT_READY);
		}

		// set additional information in the request envelope
		request.setConnectionID(connection_id);
		
		// post request on destination context
		routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);

		// successfully removed the subscription, remove the subscription on the connectionContext
		// on which the subscription has been created.
		message_context.setState((byte) 2);
		
		// The noLocal entry is cleared on the connection that registered the subscription, which
		// may differ from the current one, and only after the destination container has completed
		// the removal.
		ConnectionContext connection_context = registry_service.getConnectionContext(reg_connection_id);
		if ( connection_context != null && isNoLocal ) {
			connection_context.removeDurableSubscription(destination_context.getID());
		}
		
		return message_context.getResponse();
	}
}

// eof ConsumerHandler.java
