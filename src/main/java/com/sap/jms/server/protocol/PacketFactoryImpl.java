/*
 * Builds server-side protocol packets for this JMS server. Each constructor fills the inherited
 * packet_classes table, which maps a packet type code from PacketTypes to the class used for that
 * packet. The create methods then build the matching request or response object with new on every
 * call and return it as a Packet. Both constructors register exactly the same entries; the second
 * first hands a memory allocator and a pool flag to the base class.
 */
package com.sap.jms.server.protocol;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketFactoryBaseImpl;
import com.sap.jms.protocol.message.MessageResponse;
import com.sap.jms.server.protocol.message.InternalMessageResponse;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeResponse;
import com.sap.jms.server.protocol.notification.AgentRecoverRequest;
import com.sap.jms.server.protocol.notification.AgentRecoverResponse;
import com.sap.jms.server.protocol.notification.AgentRemoveRequest;
import com.sap.jms.server.protocol.notification.AgentRemoveResponse;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateRequest;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateResponse;
import com.sap.jms.server.protocol.notification.AgentSubscriptionsRemoveRequest;
import com.sap.jms.server.protocol.notification.ConnectionAbortRequest;
import com.sap.jms.server.protocol.notification.InstanceJoinRequest;
import com.sap.jms.server.protocol.notification.InstanceLossRequest;
import com.sap.jms.server.protocol.notification.SubscriptionCreateRequest;
import com.sap.jms.server.protocol.notification.SubscriptionCreateResponse;

import javax.jms.JMSException;

public class PacketFactoryImpl extends PacketFactoryBaseImpl implements PacketFactory {

    /**
     * Registers the server's type-to-class entries on top of whatever the base no-argument
     * constructor sets up. This list must stay identical to the one in the other constructor, so a
     * new packet type has to be added in both places.
     */
    public PacketFactoryImpl() {
        packet_classes.put(PacketTypes.CONNECTION_ABORT_REQUEST, ConnectionAbortRequest.class);
        packet_classes.put(PacketTypes.AGENT_ACKNOWLEDGE_REQUEST, AgentAcknowledgeRequest.class);
        packet_classes.put(PacketTypes.AGENT_ACKNOWLEDGE_RESPONSE, AgentAcknowledgeResponse.class);
        packet_classes.put(PacketTypes.AGENT_RECOVER_REQUEST, AgentRecoverRequest.class);
        packet_classes.put(PacketTypes.AGENT_RECOVER_RESPONSE, AgentRecoverResponse.class);
        packet_classes.put(PacketTypes.AGENT_REMOVE_REQUEST, AgentRemoveRequest.class);
        packet_classes.put(PacketTypes.AGENT_REMOVE_RESPONSE, AgentRemoveResponse.class);
        packet_classes.put(PacketTypes.AGENT_SET_CONSUMER_STATE_REQUEST, AgentSetConsumerStateRequest.class);
        packet_classes.put(PacketTypes.AGENT_SET_CONSUMER_STATE_RESPONSE, AgentSetConsumerStateResponse.class);
        packet_classes.put(PacketTypes.AGENT_SUBSCRIPTIONS_REMOVE_REQUEST, AgentSubscriptionsRemoveRequest.class);
        packet_classes.put(PacketTypes.SUBSCRIPTION_CREATE_REQUEST, SubscriptionCreateRequest.class);
        packet_classes.put(PacketTypes.SUBSCRIPTION_CREATE_RESPONSE, SubscriptionCreateResponse.class);
        packet_classes.put(PacketTypes.INSTANCE_JOIN_REQUEST, InstanceJoinRequest.class);
        packet_classes.put(PacketTypes.INSTANCE_LOSS_REQUEST, InstanceLossRequest.class);
        packet_classes.put(PacketTypes.INTERNAL_MESSAGE_RESPONSE, InternalMessageResponse.class);
        // all message request types share one packet class
        packet_classes.put(PacketTypes.BYTES_MESSAGE, MessageRequest.class);
        // Because all six message codes map to the same class, the type byte alone never decides
        // which message class is used here; MessageRequest receives the type code as a value
        // instead, as in createMessageRequest below.
        packet_classes.put(PacketTypes.MAP_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.OBJECT_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.STREAM_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.TEXT_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.GENERIC_MESSAGE, MessageRequest.class);
    }

    /**
     * Passes the allocator and pool flag to the base constructor, then registers the same entries
     * as the no-argument constructor. Only this base setup differs between the two constructors.
     */
    public PacketFactoryImpl(com.sap.jms.protocol.PacketFactory.MemoryAllocator memory_allocator, boolean pool_used) {
        super(memory_allocator, pool_used);
        packet_classes.put(PacketTypes.CONNECTION_ABORT_REQUEST, ConnectionAbortRequest.class);
        packet_classes.put(PacketTypes.AGENT_ACKNOWLEDGE_REQUEST, AgentAcknowledgeRequest.class);
        packet_classes.put(PacketTypes.AGENT_ACKNOWLEDGE_RESPONSE, AgentAcknowledgeResponse.class);
        packet_classes.put(PacketTypes.AGENT_RECOVER_REQUEST, AgentRecoverRequest.class);
        packet_classes.put(PacketTypes.AGENT_RECOVER_RESPONSE, AgentRecoverResponse.class);
        packet_classes.put(PacketTypes.AGENT_REMOVE_REQUEST, AgentRemoveRequest.class);
        packet_classes.put(PacketTypes.AGENT_REMOVE_RESPONSE, AgentRemoveResponse.class);
        packet_classes.put(PacketTypes.AGENT_SET_CONSUMER_STATE_REQUEST, AgentSetConsumerStateRequest.class);
        packet_classes.put(PacketTypes.AGENT_SET_CONSUMER_STATE_RESPONSE, AgentSetConsumerStateResponse.class);
        packet_classes.put(PacketTypes.AGENT_SUBSCRIPTIONS_REMOVE_REQUEST, AgentSubscriptionsRemoveRequest.class);
        packet_classes.put(PacketTypes.SUBSCRIPTION_CREATE_REQUEST, SubscriptionCreateRequest.class);
        packet_classes.put(PacketTypes.SUBSCRIPTION_CREATE_RESPONSE, SubscriptionCreateResponse.class);
        packet_classes.put(PacketTypes.INSTANCE_JOIN_REQUEST, InstanceJoinRequest.class);
        packet_classes.put(PacketTypes.INSTANCE_LOSS_REQUEST, InstanceLossRequest.class);
        packet_classes.put(PacketTypes.INTERNAL_MESSAGE_RESPONSE, InternalMessageResponse.class);
        // all message request types share one packet class
        packet_classes.put(PacketTypes.BYTES_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.MAP_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.OBJECT_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.STREAM_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.TEXT_MESSAGE, MessageRequest.class);
        packet_classes.put(PacketTypes.GENERIC_MESSAGE, MessageRequest.class);
    }

    /**
     * A new packet is built on each call; nothing in this class reuses or caches packet instances.
     */
    public Packet createConnectionAbortRequest(long client_id) throws JMSException {
        return new ConnectionAbortRequest(client_id);
    }

    /**
     * Bulk form that passes the consumer id and message count arrays straight through; the
     * overload below covers a single consumer with one count.
     */
    public Packet createAgentAcknowledgeRequest(int destination_id, long[] consumer_ids, int[] message_counts) throws JMSException {
        return new AgentAcknowledgeRequest(destination_id, consumer_ids, message_counts);
    }
    
    public Packet createAgentAcknowledgeRequest(int destination_id, long consumer_id, int message_count) throws JMSException {
        return new AgentAcknowledgeRequest(destination_id, consumer_id, message_count);
    }

    /**
     * Takes no arguments, so the response carries nothing beyond its type.
     */
    public Packet createAgentAcknowledgeResponse() throws JMSException {
        return new AgentAcknowledgeResponse();
    }

    /**
     * Same array and single-value overload pair as for acknowledge, producing a recover request
     * instead.
     */
    public Packet createAgentRecoverRequest(int destination_id, long[] consumer_ids, int[] message_counts) throws JMSException {
        return new AgentRecoverRequest(destination_id, consumer_ids, message_counts);
    }
    
    public Packet createAgentRecoverRequest(int destination_id, long consumer_id, int message_count) throws JMSException {
        return new AgentRecoverRequest(destination_id, consumer_id, message_count);
    }

    public Packet createAgentRecoverResponse() throws JMSException {
        return new AgentRecoverResponse();
    }

    /**
     * Leaves out the consumed message count, unlike the four-argument overload below, which passes
     * it explicitly.
     */
    public Packet createAgentRemoveRequest(int destination_id, long consumer_id, String subName) throws JMSException {
        return new AgentRemoveRequest(destination_id, consumer_id, subName);
    }

    public Packet createAgentRemoveRequest(int destination_id, long consumer_id, String subName, int consumed_msgs) throws JMSException {
        return new AgentRemoveRequest(destination_id, consumer_id, subName, consumed_msgs);
    }

    public Packet createSubscriptionCreateRequest(String subscription_name, String destination_name, boolean no_local, String message_filter) throws JMSException {
        // The third constructor argument is always fixed at (byte)0, so callers of this factory
        // cannot set it.
        return new SubscriptionCreateRequest(subscription_name, destination_name, (byte)0, no_local, message_filter);
    }

    public Packet createSubscriptionCreateResponse(int subscriber_id) throws JMSException {
        return new SubscriptionCreateResponse(subscriber_id);
    }

    /**
     * Unlike the other agent requests, this one is keyed by a connection id and a destination id,
     * with no consumer id.
     */
    public Packet createAgentSubscriptionsRemoveRequest(long connection_id, int destination_id) throws JMSException {
        return new AgentSubscriptionsRemoveRequest(connection_id, destination_id);
    }

    public Packet createAgentRemoveResponse(int destination_id) throws JMSException {
        return new AgentRemoveResponse(destination_id);
    }

    public Packet createAgentSetConsumerStateRequest(int destination_id, long consumer_id, byte state) throws JMSException {
        // For callers that do not know how many messages were consumed, the count is filled with
        // AgentSetConsumerStateRequest.UNKNOWN_CONSUMED_MSGS; the overload below takes an explicit
        // count.
        return new AgentSetConsumerStateRequest(destination_id, consumer_id, AgentSetConsumerStateRequest.UNKNOWN_CONSUMED_MSGS, state);
    } 

    public Packet createAgentSetConsumerStateRequest(int destination_id, long consumer_id, int consumed_msgs, byte state) throws JMSException {
        return new AgentSetConsumerStateRequest(destination_id, consumer_id, consumed_msgs, state);
    }

    /**
     * The response echoes the destination, consumer and state values, but it has no consumed
     * message count.
     */
    public Packet createAgentSetConsumerStateResponse(int destination_id, long consumer_id, byte state) throws JMSException {
        return new AgentSetConsumerStateResponse(destination_id, consumer_id, state);
    }
    
    /**
     * Join and loss requests take the same pair of values, a cluster node id and a one-byte
     * instance id.
     */
    public Packet createInstanceJoinRequest(int cluster_node_id, byte instance_id) throws JMSException {
        return new InstanceJoinRequest(cluster_node_id, instance_id);
    }
    
    public Packet createInstanceLossRequest(int cluster_node_id, byte instance_id) throws JMSException {
        return new InstanceLossRequest(cluster_node_id, instance_id);
    }
    
    /**
     * Fills in defaults through the same argument order as the overload below,
     * MessageRequest(type_id, packet_size, session_id). The result is type GENERIC_MESSAGE, packet
     * size 32 and session id 0.
     */
    public Packet createMessageRequest() throws JMSException {
        return new MessageRequest(PacketTypes.GENERIC_MESSAGE, 32, 0);
    }

    /**
     * Reorders the parameters for the constructor. For example, createMessageRequest(7,
     * TEXT_MESSAGE, 128) becomes new MessageRequest(TEXT_MESSAGE, 128, 7).
     */
    public Packet createMessageRequest(int session_id, byte type_id, int packet_size) throws JMSException {
        return new MessageRequest(type_id, packet_size, session_id);
    }
    
    /**
     * Wraps a slice of an existing buffer, starting at offset and running for length bytes.
     * Priority, number, timestamp, size and the big and persistent flags are passed through
     * unchanged and in the same order.
     */
    public Packet createMessageRequest(byte[] buffer, int offset, int length, int priority, long number, long timestamp, int size, boolean is_big, boolean is_persistent) throws JMSException {
        return new MessageRequest(buffer, offset, length, priority, number, timestamp, size, is_big, is_persistent);
    }

    /**
     * MessageResponse comes from the shared com.sap.jms.protocol.message package, not the server
     * package. This overload carries one message id, and the next carries several.
     */
    public Packet createMessageResponse(int session_id, byte[] message_id) throws JMSException {
        return new MessageResponse(session_id, message_id);
    }

    public Packet createMessageResponse(int session_id, byte[][] message_ids) throws JMSException {
        return new MessageResponse(session_id, message_ids);
    }

    /**
     * The internal response is built with no arguments. Its class is registered under
     * INTERNAL_MESSAGE_RESPONSE in both constructors.
     */
    public Packet createInternalMessageResponse() throws JMSException {
        return new InternalMessageResponse();
    }

}
