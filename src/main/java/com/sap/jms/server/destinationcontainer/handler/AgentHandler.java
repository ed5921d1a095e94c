package com.sap.jms.server.destinationcontainer.handler;

import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.ConsumerCreateRequest;
import com.sap.jms.protocol.notification.ConsumerRefreshRequest;
import com.sap.jms.protocol.notification.ProducerCreateRequest;
import com.sap.jms.protocol.notification.QueueBrowserCreateRequest;
import com.sap.jms.protocol.notification.StartMessageDeliveryRequest;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.context.impl.BrowserContextImpl;
import com.sap.jms.server.destinationcontainer.context.impl.ConsumerContextImpl;
import com.sap.jms.server.destinationcontainer.context.impl.ConsumersContextImpl;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.protocol.notification.AgentRemoveRequest;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateRequest;
import com.sap.jms.server.protocol.notification.AgentSubscriptionsRemoveRequest;
import com.sap.jms.server.protocol.notification.SubscriptionCreateRequest;
import com.sap.jms.server.protocol.notification.SubscriptionCreateResponse;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Handler for management requests of the destination container.
 * Management request packet types:
 * <UL>
 * <LI>ProducerCreateRequest</LI>
 * <LI>ConsumerCreateRequest</LI>
 * <LI>QueueBrowserCreateRequest</LI>
 * <LI>AgentRemoveRequest</LI>
 * <LI>AgentSubscriptionsRemoveRequest</LI>
 * <LI>AgentSetConsumerStateRequest</LI>
 * <LI>StartMessageDeliveryRequest</LI>
 * <LI>ConsumerRefreshRequest</LI>
 * </UL>
 */
public class AgentHandler extends HandlerImpl implements Handler {
  public AgentHandler() {
  }

  /**
   * Test if one of the {@link Packet}s listed in the class description is sent.
   *
   * @see Handler#canProcess(MessageContext)
   */
  public boolean canProcess(MessageContext message_context) throws JMSException {
    int type = message_context.getRequest().getPacketType();
    // This list must match the cases in process; a type accepted here but missing there throws.
    return type == PacketTypes.PRODUCER_CREATE_REQUEST ||
            type == PacketTypes.CONSUMER_CREATE_REQUEST ||
            type == PacketTypes.QUEUE_BROWSER_CREATE_REQUEST ||
            type == PacketTypes.AGENT_REMOVE_REQUEST ||
            type == PacketTypes.AGENT_SUBSCRIPTIONS_REMOVE_REQUEST ||
            type == PacketTypes.AGENT_SET_CONSUMER_STATE_REQUEST ||
            type == PacketTypes.START_MESSAGE_DELIVERY_REQUEST ||
            type == PacketTypes.CONSUMER_REFRESH_REQUEST;
  }

  /**
   * Dispatches one of the {@link Packet}s listed in the class description to its handler method.
   *
   * @see Handler#process(MessageContext)
   */
  public Packet process(MessageContext message_context) throws JMSException {
    Packet request = message_context.getRequest();

    int type = request.getPacketType();
    switch (type) {
      case PacketTypes.PRODUCER_CREATE_REQUEST:
        return onCreateProducerRequest(message_context);
      case PacketTypes.CONSUMER_CREATE_REQUEST:
        return onCreateConsumerRequest(message_context);
      case PacketTypes.QUEUE_BROWSER_CREATE_REQUEST:
        return onCreateQueueBrowserRequest(message_context);
      case PacketTypes.AGENT_REMOVE_REQUEST:
        return onCloseRequest(message_context);
      case PacketTypes.AGENT_SUBSCRIPTIONS_REMOVE_REQUEST:
        return onSubscriptionsRemoveRequest(message_context);
      case PacketTypes.AGENT_SET_CONSUMER_STATE_REQUEST:
        return onSetConsumerState(message_context);
      case PacketTypes.START_MESSAGE_DELIVERY_REQUEST:
        return onStartMessageDeliveryRequest(message_context);
      case PacketTypes.CONSUMER_REFRESH_REQUEST:
        return onConsumerRefreshRequest(message_context);
      default:
        throwCannotHandleRequestException(message_context);
    }
    // Only reached if throwCannotHandleRequestException returns without throwing.
    return null;
  }

  /**
   * Handles producer create request.
   *
   * @param  message_context                 Context of the {@link MessageContext} containing ProducerCreateRequest
   * @return ProducerCreateResponse
   * @throws JMSException
   */
  private Packet onCreateProducerRequest(MessageContext message_context) throws JMSException {
    ProducerCreateRequest request = (ProducerCreateRequest) message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    RegistryService registry_service = service_context.getRegistryService();
    String destination_name = request.getDestinationName();
    DestinationContext destination_context = null;

    // The destination context is created and registered before the agent, so the destination is
    // known to the registry service.
    destination_context = registry_service.createDestinationContext(destination_name, request.getType());

    // Register destination context at registry service
    registry_service.registerDestinationContext(destination_context);

    int session_id = request.getSessionID();
    int destination_id = request.getDestinationID(); // Get local id
    long producer_id = request.getProducerID();

    // Serializes agent registration and reference counting with close requests handled by this
    // handler.
    synchronized (this) {
    // Any nonzero request type is passed as true; a null agent is skipped and the producer gets no
    // reference.
    Agent agent = agent_registry_service.registerAgent(destination_id, (request.getType() != 0));

    if (agent != null) {
      agent.incrementReferenceCount();
    }
    }

    return m_packet_factory.createProducerCreateResponse(session_id, producer_id);
  }

  /**
   * Handles consumer create request.
   *
   * @param  message_context                 Context of the {@link MessageContext} containing ConsumerCreateRequest
   * @return ConsumerCreateResponse
   * @throws JMSException
   */
  private Packet onCreateConsumerRequest(MessageContext message_context) throws JMSException {
    ConsumerCreateRequest request = (ConsumerCreateRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    RegistryService registry_service = service_context.getRegistryService();
    RoutingService routing_service = service_context.getRoutingService();
    String destination_name = request.getDestinationName();
    DestinationContext destination_context = null;

    destination_context = registry_service.createDestinationContext(destination_name, request.getType());

    // Register destination context at registry service
    registry_service.registerDestinationContext(destination_context);

    int session_id = request.getSessionID();
    int destination_id = request.getDestinationID(); // Get local id
    long consumer_id = request.getConsumerID();
    long connection_id = request.getConnectionID();
    int subscriber_id = 0;
    String subscription_name = request.getSubscriptionName();
    String message_filter = request.getMessageFilter();
    boolean isNoLocal = request.isNoLocal();

    // A null or empty subscription name means a non-durable consumer, so no subscription is
    // created.
    if (subscription_name != null && !subscription_name.equals("")) {
      Packet subscription = m_packet_factory.createSubscriptionCreateRequest(subscription_name,
                                                                             destination_name,
                                                                             isNoLocal,
                                                                             message_filter);
      ((SubscriptionCreateRequest)subscription).setConnectionID(connection_id);
      ((SubscriptionCreateRequest)subscription).setConsumerID(consumer_id);
      try {
        // Temporarily put the subscription request into the message context
        ((MessageContextImpl)message_context).initialize(subscription);
        routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
        // Restore the original request
        ((MessageContextImpl)message_context).initialize(request);
        SubscriptionCreateResponse response = (SubscriptionCreateResponse)message_context.getResponse();
        subscriber_id = response.getSubscriberID();
      } catch (JMSException e) {
        ((MessageContextImpl)message_context).initialize(request);
        // Subscription failures are rethrown, unlike registration failures below, which return an
        // exception response.
        throw e;
      }
    }

    try {
      int client_limit = request.getClientLimit();
      ConsumerContextImpl consumer;
      // A nonzero subscriber id from the subscription response selects the durable variant.
      if (subscriber_id != 0) {
        consumer = new ConsumerContextImpl(session_id,
                                           consumer_id,
                                           client_limit,
                                           message_filter,
                                           subscription_name,
                                           subscriber_id,
                                           isNoLocal,
                                           connection_id);
      } else {
       // No-local consumers need the full constructor to carry connection_id; subscriber_id is 0
       // here.
       if (isNoLocal) {
        consumer = new ConsumerContextImpl(session_id,
                                           consumer_id,
                                           client_limit,
                                           message_filter,
                                           subscription_name,
                                           subscriber_id,
                                           isNoLocal,
                                           connection_id);
       } else {
        consumer = new ConsumerContextImpl(session_id, consumer_id, client_limit, message_filter);
       }
      }
      // Registering the agent and consumer together keeps a concurrent close from removing the
      // agent between the two steps.
      synchronized (this) {
        Agent agent = agent_registry_service.registerAgent(destination_id, (request.getType() != 0));
        agent.registerConsumerContext(consumer);
      }
    } catch (JMSException e) {
      // Registration failures go back to the client as an exception response instead of being
      // thrown.
      return m_packet_factory.createServerExceptionResponse(e);
    }

    return m_packet_factory.createConsumerCreateResponse(session_id, consumer_id, destination_id);
  }

  /**
   * Handles queue browser create request.
   *
   * @param  message_context                 Context of the {@link MessageContext} containing QueueBrowserCreateRequest
   * @return QueueBrowserCreateResponse
   * @throws JMSException
   */
  private Packet onCreateQueueBrowserRequest(MessageContext message_context) throws JMSException {
    QueueBrowserCreateRequest request = (QueueBrowserCreateRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    RegistryService registry_service = service_context.getRegistryService();
    String destination_name = request.getDestinationName();
    DestinationContext destination_context = null;

    // Browsers always use type 0 and a registerAgent flag of false, whatever the destination.
    destination_context = registry_service.createDestinationContext(destination_name, (byte)0);

    // Register destination context at Registry service
    registry_service.registerDestinationContext(destination_context);

    int session_id = request.getSessionID();
    int destination_id = request.getDestinationID(); // Get local id
    long browser_id = request.getBrowserID();

    synchronized (this) {
      Agent agent = agent_registry_service.registerAgent(destination_id, false);
      agent.registerConsumerContext(new BrowserContextImpl(session_id,
                                                           browser_id,
                                                           request.getConsumerLimit(),
                                                           request.getMessageFilter()));
    }
    return m_packet_factory.createQueueBrowserCreateResponse(session_id, browser_id);
  }
  
  /**
   * Handles closing of clients.
   * A consumer id of 0 releases a producer reference, otherwise the consumer context is unregistered.
   *
   * @param message_context Context of the {@link MessageContext} containing AgentRemoveRequest
   * @return AgentRemoveResponse
   */
  private Packet onCloseRequest(MessageContext message_context) throws JMSException {
    AgentRemoveRequest request = (AgentRemoveRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    int destination_id = request.getDestinationID();

    synchronized (this) {
      // An unknown destination id is ignored, and the remove response is still sent.
      Agent agent = agent_registry_service.getAgent(destination_id);
      if (agent != null) {
        long consumer_id = request.getConsumerID();
        // Consumer id 0 marks a producer close; it releases the reference taken in
        // onCreateProducerRequest.
        if (consumer_id == 0) {
          agent.decrementReferenceCount();
        } else {
          int consumed_messages = request.getConsumedMessages();
          // Must run before unregistering, because it looks up the consumer context, which is gone
          // afterwards.
          inactivateDurableSubscription(service_context, agent, consumer_id);
          agent.unregisterConsumerContext(consumer_id, consumed_messages);
        }
      }
    }
    return m_packet_factory.createAgentRemoveResponse(request.getDestinationID());
  }
  
  /**
   * Handles the AgentSubscriptionsRemoveRequest.
   * Removes the durable subscribers of the given connection from the destination context.
   *
   * @param  message_context                The {@link MessageContext} containing AgentSubscriptionsRemoveRequest.
   * @return Always null, no response is sent.
   * @throws JMSException
   */  
  private Packet onSubscriptionsRemoveRequest(MessageContext message_context) throws JMSException {
    AgentSubscriptionsRemoveRequest request = (AgentSubscriptionsRemoveRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    RegistryService registry_service = service_context.getRegistryService();
    long connection_id = request.getConnectionID();
    int destination_id = request.getDestinationID();
    DestinationContext destination_context;
    try {
      // Throws InvalidDestinationException for an unknown id; that case is caught below and
      // treated as nothing to remove.
      destination_context = registry_service.getDestinationContext(destination_id);
      destination_context.removeDurableSubscribers(connection_id);
    } catch (InvalidDestinationException ex) {
      // Unknown destination is ignored
      destination_context = null;
    }
    // No response packet is returned for this request.
    return null;
  }
  
  /**
   * Handles request to set the consumer's state.
   *
   * @param  message_context                The {@link MessageContext} containing AgentSetConsumerStateRequest.
   * @return AgentSetConsumerStateResponse  A success response which always equals the client requests.
   * @throws JMSServerInvalidDestinationException
   */
  private Packet onSetConsumerState(MessageContext message_context) throws JMSException {
    AgentSetConsumerStateRequest request = (AgentSetConsumerStateRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    int destination_id = request.getDestinationID();
    Agent agent = agent_registry_service.getAgent(destination_id);
    if (agent == null) {
      throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID,
                                                     new Object[]{new Integer(destination_id)});
    }
    long consumer_id = request.getConsumerID();
    int request_state = request.getState();
    // DELAYED delays the consumer and then blocks it, STOPPED only blocks, and any other value
    // unblocks.
    switch (request_state) {
      case AgentSetConsumerStateRequest.DELAYED:
        // Runs before delayConsumerView while the consumer context can still be looked up by id.
        inactivateDurableSubscription(service_context, agent, consumer_id);
        agent.delayConsumerView(consumer_id, request.getConsumedMessages());
        // falls through: a delayed consumer is also blocked
      case AgentSetConsumerStateRequest.STOPPED:
        agent.blockConsumer(consumer_id, true);
        break;
      default:
        agent.unblockConsumer(consumer_id, true);
        break;
    }
    // The response echoes the request's destination, consumer and state values unchanged.
    return m_packet_factory.createAgentSetConsumerStateResponse(request.getDestinationID(),
                                                                request.getConsumerID(),
                                                                request.getState());
  }

  /**
   * Handles request to start message delivery.
   *
   * @param  message_context              The {@link MessageContext} containing StartMessageDeliveryRequest.
   * @return StartMessageDeliveryResponse
   * @throws JMSServerInvalidDestinationException
   */
  private Packet onStartMessageDeliveryRequest(MessageContext message_context) throws JMSException {
    StartMessageDeliveryRequest request = (StartMessageDeliveryRequest)message_context.getRequest();
    ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    int destination_id = request.getDestinationID();
    Agent agent = agent_registry_service.getAgent(destination_id);
    if (agent == null) {
      throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID,
                                                      new Object[]{new Integer(destination_id)});
    }
    int client_limit = request.getConsumerLimit();
    // Passes the consumer's new client limit to the agent for this consumer id.
    agent.newConsumerLimit(request.getConsumerID(), client_limit);
    return m_packet_factory.createStartMessageDeliveryResponse();
  }

  /**
   * Handles request to refresh a consumer.
   *
   * @param  message_context              The {@link MessageContext} containing ConsumerRefreshRequest.
   * @return ConsumerRefreshResponse
   * @throws JMSServerInvalidDestinationException
   */
  private Packet onConsumerRefreshRequest(MessageContext message_context) throws JMSException {
    ConsumerRefreshRequest request = (ConsumerRefreshRequest) message_context.getRequest();
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();
    int destination_id = request.getDestinationID();
    Agent agent = agent_registry_service.getAgent(destination_id);
    if (agent == null) {
      throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID,
                                                     new Object[]{new Integer(destination_id)});
    }
    // Asks the agent to process the consumer again.
    agent.processConsumer(request.getConsumerID());
    return m_packet_factory.createConsumerRefreshResponse();
  }

  /**
   * Marks the durable subscription used by the given consumer as inactive.
   * The durable subscription MBean of the consumer's subscription is set to "inactive" and the change is applied.
   *
   * @param service_context The destination container context.
   * @param agent         Source agent.
   * @param consumer_id   Source consumer which may use a durable subscription.
   * @throws JMSException
   */
  private void inactivateDurableSubscription(ServiceContext service_context, Agent agent, long consumer_id) throws JMSException {
    // The cast requires every registered context to be a ConsumersContextImpl, as all contexts
    // created in this handler are.
    ConsumersContextImpl consumer_context = (ConsumersContextImpl)agent.getConsumerContext(consumer_id);

    // An unknown consumer id is a no-op, so closing or delaying an already removed consumer does
    // not fail.
    if (consumer_context == null) {
      // No consumer context registered for this id
      return;
    }
    String subscription_name = consumer_context.getSubscriptionName();

    // Consumers without a durable subscription have nothing to deactivate.
    if (subscription_name == null || subscription_name.equals("")) {
      // Consumer without durable subscription
      return;
    }

    DurableSubscriptionMBean durableBean =
    service_context.getConfigurationService().getInstanceInfo().getDurableSubscription(subscription_name);
    // A subscription without a configuration MBean is left unchanged.
    if (durableBean != null) {
      // Set durable subscription inactive
      durableBean.setIsActive(false);
      // "publish" the change
      durableBean.applyChanges();
    }
  }
}
