/*
 * Declares the extra packet builders the server needs beyond the client protocol factory: agent
 * acknowledge, recover, remove and consumer-state packets, subscription creation, instance join
 * and loss, and message packets. Each method returns the base Packet type, so callers cast; the
 * message store, for one, casts this factory's results to MessageRequest when reading rows.
 */
package com.sap.jms.server.protocol;

import com.sap.jms.protocol.Packet;

import javax.jms.JMSException;

/**
 * The server's packet factory: the client protocol factory plus the packets exchanged between the
 * containers and server nodes.
 */
public interface PacketFactory extends com.sap.jms.protocol.PacketFactory {

    public Packet createAgentAcknowledgeRequest(int destination_id, long[] consumer_ids, int[] message_counts) throws JMSException;

    public Packet createAgentAcknowledgeResponse() throws JMSException;

    public Packet createAgentRecoverRequest(int destination_id, long[] consumer_ids, int[] message_counts) throws JMSException;

    public Packet createAgentRecoverResponse() throws JMSException;

    public Packet createAgentRemoveRequest(int destination_id, long consumer_id, String subName) throws JMSException;

    public Packet createAgentRemoveRequest(int destination_id, long consumer_id, String subName, int consumed_msgs) throws JMSException;

    public Packet createAgentRemoveResponse(int destination_id) throws JMSException;

    public Packet createAgentSetConsumerStateRequest(int destination_id, long consumer_id, byte state) throws JMSException;

    public Packet createAgentSetConsumerStateRequest(int destination_id, long consumer_id, int consumed_msgs, byte state) throws JMSException;

    public Packet createAgentSetConsumerStateResponse(int destination_id, long consumer_id, byte state) throws JMSException;

    public Packet createAgentSubscriptionsRemoveRequest(long connection_id, int destination_id) throws JMSException;

    public Packet createSubscriptionCreateRequest(String subscription_name, String destination_name, boolean no_local, String message_filter) throws JMSException;

    public Packet createSubscriptionCreateResponse(int subscriber_id) throws JMSException;

    public Packet createInstanceJoinRequest(int cluster_node_id, byte instance_id) throws JMSException;

    public Packet createInstanceLossRequest(int cluster_node_id, byte instance_id) throws JMSException;

    public Packet createMessageRequest(int session_id, byte type_id, int packet_size) throws JMSException;

    /**
     * The message store calls this for a big message read as header only: buffer holds just the
     * header bytes, size the full stored length, number the counter derived from the pCounter, and
     * timestamp 0.
     */
    public Packet createMessageRequest(byte[] buffer, int offset, int length, int priority, long number, long timestamp, int size, boolean is_big, boolean is_persistent) throws JMSException;

    public Packet createMessageResponse(int session_id, byte[] message_id) throws JMSException;

    public Packet createInternalMessageResponse() throws JMSException;
}
