package com.sap.jms.server.destinationcontainer.handler;

import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.SubscriptionRemoveRequest;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.protocol.notification.SubscriptionCreateRequest;
import com.sap.jms.server.service.RegistryService;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * This class is responsible for processing subscription request packets.
 * Two different kinds of subscription request packets are recognized by
 * this class:
 * <ul>
 * <li> <code>SubscriptionCreateRequest</code>
 * <li> <code>SubscriptionRemoveRequest</code>
 * </ul>
 *
 * The handler determines if it can handle the incoming request by checking
 * the packet type value.
 *
 * All these requests produce the creation and return of different
 * subscription response packets.
 *
 */
public class SubscriptionHandler extends HandlerImpl implements Handler {

  // VISITORS
  /**
   * Tells if the Subscription handler can process the Subscription
   * contained in the Message context.
   *
   * @param message_context is the Message context containing a Subscription.
   *
   * @return <code>true</code>  if the Subscription is handled by this Handler.<p>
   *         <code>false</code> if the Subscription is not handled by this Handler.<p>
   *
   * @exception <code>JMSException</code> is never thrown.
   */
  public boolean canProcess (MessageContext message_context) throws JMSException {
    // These are the two types dispatched in process.
    int type = message_context.getRequest().getPacketType();
    // The non-short-circuit | evaluates both comparisons; the result is the same as with ||.
    return (type == PacketTypes.SUBSCRIPTION_REMOVE_REQUEST |
            type == PacketTypes.SUBSCRIPTION_CREATE_REQUEST);
  } // canProcess

  // OPERATIONS
  /**
   * Processes the Subscription request.
   *
   * @param message_context is the Message context containing a Subscription.
   *
   * @return a <code>Packet</code> that acknowledges the request.
   *
   * @exception <code>JMSException</code> is thrown if:<p>
   *              <li>The provided request is none of the ones described above.
   */
  public Packet process (MessageContext message_context) throws JMSException {
    Packet request = message_context.getRequest();

    switch (request.getPacketType()) {
      // subscription create request
      case PacketTypes.SUBSCRIPTION_CREATE_REQUEST:
        return onCreateRequest(message_context);

      // subscription remove request
      case PacketTypes.SUBSCRIPTION_REMOVE_REQUEST:
        return onCloseRequest(message_context);

      default :
        throwCannotHandleRequestException(message_context);
    }

    // Reached only for an unrecognized packet type, and only if the call above returns instead of
    // throwing.
    return null;
  }

  /**
   * A name whose subscription is active is rejected. An inactive one is detached from its old
   * destination and then either re-registered, if filter, noLocal or destination changed, or kept
   * with fresh connection and consumer ids. A new name is registered.
   */
  private Packet onCreateRequest(MessageContext message_context) throws JMSException {
    SubscriptionCreateRequest request = (SubscriptionCreateRequest) message_context.getRequest();

    // Get the service context
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();

    // Get the registry service
    RegistryService registry_service = service_context.getRegistryService();

    // Get the agent registry service
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();

    // Get all the info from the request
    String destination_name = request.getDestinationName();
    long connection_id = request.getConnectionID();
    String subscription_name = request.getSubscriptionName();
    String message_filter = request.getMessageFilter();
    boolean isNoLocal = request.isNoLocal();
    long consumer_id = request.getConsumerID();
    int subscriber_id = 0;
    DestinationContext destination_context = null;

    // Retrieve the topic info
    JMSServerInstanceMBean info = service_context.getConfigurationService().getInstanceInfo();
    // The destination must be configured as a topic, or this cast fails.
    TopicMBean topicBean = (TopicMBean) info.getDestination(destination_name);

    DurableSubscriptionMBean durableBean = info.getDurableSubscription(subscription_name);
    // Rejected before any registry or configuration state is touched, so a second create for an
    // active name changes nothing.
    if (durableBean != null && durableBean.isActive()) {
      throw new JMSServerException(JMSExceptionEnum.SUBSCRIPTION_ALREADY_ACTIVE, new Object[]{subscription_name});
    }

    // Retrieve the destination context by the specified name
    destination_context = registry_service.getDestinationContext(destination_name);

    if (durableBean != null) {
      subscriber_id = durableBean.getSubscriptionID();
      String old_destination_name = durableBean.getDestinationName();

      // Retrieve the old destination context
      DestinationContext old_destination_context;
      try {
        // An old destination that no longer resolves is treated as absent; the subscriber is then
        // not removed from any context here.
        old_destination_context = registry_service.getDestinationContext(old_destination_name);
      } catch (InvalidDestinationException ex) {
        old_destination_context = null;
      }

      // Remove the subscriber from the old destination, if it exists
      if (old_destination_context != null) {
        old_destination_context.removeDurableSubscriber(durableBean.getConnectionID(), subscriber_id);
      }

      // If the durable subscription is not the same, then unregister it and
      // register again with the new config data
      if (durableBean.isDifferentSubscription(message_filter, isNoLocal, destination_name)) {
        // The old context is created only so that its id can locate the agent holding the
        // subscriber.
        if (old_destination_context == null) {
          // Create the old destination context
          old_destination_context = registry_service.createDestinationContext(old_destination_name, (byte) 1);
        }

        // Get the destination id
        int destination_id = old_destination_context.getID();

        // Unregister the durable subscriber on the old agent
        Agent agent = agent_registry_service.registerAgent(destination_id, true);
        if (agent != null) {
          agent.unregisterDurableSubscriber(subscriber_id);
        }

        // Unregister the old durable subscription and create the new one
        topicBean.unregisterDurableSubscription(subscription_name);
        topicBean.registerDurableSubscription(subscription_name, message_filter, isNoLocal, destination_name, connection_id, consumer_id);

        // The bean is read again after re-registration, so the id and active flag set below apply
        // to the new registration.
        durableBean = info.getDurableSubscription(subscription_name);
      } else {
        // Update the connection and consumer ids for later use
        durableBean.setConnectionID(connection_id);
        durableBean.setConsumerID(consumer_id);
      }
    } else {
      // Create the durable subscription
      topicBean.registerDurableSubscription(subscription_name, message_filter, isNoLocal, destination_name, connection_id, consumer_id);

      durableBean = info.getDurableSubscription(subscription_name);
    }

    // Read after the branches, so a re-registered subscription returns its new id rather than the
    // one read above.
    subscriber_id = durableBean.getSubscriptionID();

    // Set the active flag on the included subscription
    durableBean.setIsActive(true);
    // The active flag written here is what the check above reads on the next create for this name,
    // until it is cleared.
    durableBean.applyChanges();

    // Update the global destination context for this consumer
    if (isNoLocal) {
      // Only no-local subscriptions are recorded per connection; JMSMessageHandler reads them to
      // tag messages sent by that connection.
      destination_context.addDurableSubscriber(connection_id, subscriber_id);
    }

    // Subscription has been opened, return the id
    return m_packet_factory.createSubscriptionCreateResponse(subscriber_id);
  }

  private Packet onCloseRequest(MessageContext message_context) throws JMSException {
    SubscriptionRemoveRequest request = (SubscriptionRemoveRequest) message_context.getRequest();

    // Get the service context
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();

    // Get the agent registry service
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();

    // Resolve the Registry service dependency
    RegistryService registry_service = service_context.getRegistryService();

    // Get all the info from the request
    String subscription_name = request.getSubscriptionName();

    // Retrieve the subscription info
    JMSServerInstanceMBean info = service_context.getConfigurationService().getInstanceInfo();
    // A name with no subscription, such as one removed meanwhile, is reported as an invalid
    // destination, since the destination name is read from the subscription next.
    DurableSubscriptionMBean durableBean = info.getDurableSubscription(subscription_name);
    if (durableBean == null) {
      throw new JMSServerInvalidDestinationException(JMSExceptionEnum.SUBSCRIPTION_NOT_FOUND, new Object[]{subscription_name});
    }
    // The connection id is the one the subscription was registered on, under which the create
    // request recorded it, not the one of the remove request.
    long connection_id = durableBean.getConnectionID();

    String destination_name = durableBean.getDestinationName();
    TopicMBean topicBean = (TopicMBean) info.getDestination(destination_name);

    DestinationContext destination_context = null;

    // Create the destination context
    destination_context = registry_service.createDestinationContext(destination_name, (byte) 1);

    // Register the context in the registry
    registry_service.registerDestinationContext(destination_context);

    // Get the destination id
    int destination_id = destination_context.getID();

    // Get the subscriber id
    int subscriber_id = durableBean.getSubscriptionID();

    // Update the global destination context for this consumer
    destination_context.removeDurableSubscriber(connection_id, subscriber_id);

    // Unregister the durable subscriber on the agent
    Agent agent = agent_registry_service.registerAgent(destination_id, true);
    if (agent != null) {
      agent.unregisterDurableSubscriber(subscriber_id);
    }

    // Unregister the durable subscription
    topicBean.unregisterDurableSubscription(subscription_name);

    // The response echoes the subscription name, not the subscriber id.
    return m_packet_factory.createSubscriptionRemoveResponse(subscription_name);
  }

} // SubscriptionHandler
