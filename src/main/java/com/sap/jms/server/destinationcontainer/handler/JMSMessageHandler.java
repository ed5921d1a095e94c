package com.sap.jms.server.destinationcontainer.handler;

import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueue;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.RegistryService;

import javax.jms.JMSException;

/**
 * This class is responsible for processing inbound JMS message request
 * packets.
 *
 * The handler determines if it can handle the incoming request by checking
 * whether it is a <code>MessageRequest</code>.
 *
 * It passes the message (inclusive its body) to the agent's message queue and
 * returns a message response to the sender (JMS client).
 *
 */

public class JMSMessageHandler extends HandlerImpl implements Handler {

  // VISITORS
  /**
   * Contains the implementation of the abstract <code>HandlerImpl</code> class's
   * abstract <code>canProcess</code> method.<p>
   *
   * Tells if a Handler is able to process a Message.
   *
   * @param message_context is the Message context of the Message to analyse.
   *
   * @return <code>true</code>  if the Message can be processed.<p>
   *         <code>false</code> if the Message can not be processed.<p>
   *
   * @exception <code>JMSException</code> is never thrown.
   */
  public boolean canProcess (MessageContext message_context) throws JMSException {
    // A null request fails the instanceof test, so it is declined here rather than failing later
    // in process.
    return (message_context.getRequest() instanceof MessageRequest);
  } // canProcess

  // OPERATIONS
  /**
   * Contains the implementation of the abstract <code>HandlerImpl</code> class's
   * abstract <code>process</code> method.<p>
   *
   * Processes a Message.
   *
   * @param message_context is the Message context of the Message to process.
   *
   * @return a <code>PacketImpl</code> that acknowledges the request.
   *
   * @exception <code>JMSException</code> is thrown if:<p>
   *              <li>No agent is registered for the message's destination.
   */
  public Packet process (MessageContext message_context) throws JMSException {
    // Retrieve the request from the Message context
    MessageRequest request = (MessageRequest) message_context.getRequest();

    // Clone the request
    MessageRequest message = (MessageRequest) request.clone();
    // An imported dead message carries its old dead flag; sent again, it is deliverable.
    message.setUndeliverable(false);

    // Get the service context
    ServiceContext service_context = (ServiceContext) message_context.getServiceContext();

    // Get the Agent Registry service
    AgentRegistryService agent_registry_service = service_context.getAgentRegistryService();

    // Resolve the Registry service dependency
    RegistryService registry_service = service_context.getRegistryService();

    // Get the agent indicated in the message
    Agent agent = agent_registry_service.getAgent(message.getJMSDestinationID());

    // Without an agent for the destination id, the message is neither read nor enqueued and the
    // sender gets an exception instead of a response.
    if (agent != null)  {
      // Get the message queue for the agent
      MessageQueue message_queue = agent.getMessageQueue();

      // Get the destination context
      DestinationContext destination_context = registry_service.getDestinationContext(agent.m_destination_id);

      // Set the ids for the durable subscribers of this destination
      // for the sending connection
      if (destination_context != null) {
        // The connection and session ids are read from the original request, not the clone.
        long connection_id = request.getConnectionID();
        // These are the durable subscribers that SubscriptionHandler registers per connection for
        // no-local subscriptions; the ids are set on the clone before it is read and enqueued.
        HashMapIntInt subscribers = destination_context.getDurableSubscribers(connection_id);
        message.setDurableSubscriberIDs(subscribers);
      }

      // Read the message from the buffer, which will modify the 
      // request, therefore here the clone is used
      message.readFromBuffer();

      // Enqueue while holding the agent's sync lock
      synchronized (agent.getSyncLock()) {
        // Add the message to the message queue
        message_queue.enqueue(message);
      }

      // Return the response for the sent message
      return m_packet_factory.createMessageResponse(request.getSessionID(), request.getJMSMessageIDAsBytes());
    } else {
      // The destination id is taken from the clone, which has not been read from its buffer on
      // this path, so it reports the id that the agent lookup used.
      throw new JMSServerException (JMSExceptionEnum.NO_AGENT, new Object[] {new Integer(message.getJMSDestinationID())});
    }
  } // process

} // JMSMessageHandler
