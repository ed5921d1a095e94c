/*
 * Declares what the protocol layer needs of a factory: decoding received bytes into packets,
 * releasing them, the allocator that buffers come from, and one method per response built for a
 * client request, plus the message and producer-create requests. In PacketFactoryBaseImpl,
 * createPacket does not copy the bytes, so the returned packet stays a view of the caller's
 * buffer.
 */
package com.sap.jms.protocol;

import javax.jms.JMSException;

/**
 * Builds packets: createPacket decodes received bytes into the class registered for their type,
 * and the create methods build the responses to client requests.
 */
public interface PacketFactory
{
  /**
   * Source of packet buffers.
   */
  public interface MemoryAllocator
  {
    /**
     * MultiPacketImpl asks for exactly the bytes it will fill, held plus appended when joining
     * input and one packet's total length when cutting, and writes them from index 0.
     */
    public byte[] malloc(int size);

    /**
     * MultiPacketImpl frees a buffer once its bytes have been copied out or the stream is cleared,
     * and does not touch it again.
     */
    public void free(byte[] memory);
  }

  public Packet createPacket(byte[] buffer, int offset, int length) throws JMSException;

  /**
   * In PacketFactoryBaseImpl this frees the buffer only when pooling was asked for; otherwise it
   * does nothing.
   */
  public void releasePacket(Packet packet);

  public MemoryAllocator getMemoryAllocator();

  public Packet createMessageRequest() throws JMSException;

  public Packet createConnectionCreateResponse(long connection_id) throws JMSException;

  public Packet createConnectionCloseResponse(long connection_id) throws JMSException;

  public Packet createConnectionStartResponse(long connection_id) throws JMSException;

  public Packet createConnectionStopResponse(long connection_id) throws JMSException;

  public Packet createSessionCreateResponse(long connection_id, int session_id, long message_id_base) throws JMSException;

  public Packet createSessionCloseResponse(long connection_id, int session_id) throws JMSException;

  public Packet createSessionCommitResponse(long connection_id, int session_id) throws JMSException;

  public Packet createSessionRollbackResponse(long connection_id, int session_id) throws JMSException;

  public Packet createSessionRecoverResponse() throws JMSException;

  public Packet createSessionStartResponse(long connection_id, int session_id) throws JMSException;

  public Packet createSessionStopResponse(long connection_id, int session_id) throws JMSException;

  public Packet createConsumerCreateResponse(int session_id, long consumer_id, int destination_id) throws JMSException;

  public Packet createConsumerCloseResponse(int session_id, long consumer_id, int destination_id) throws JMSException;

  public Packet createConsumerRefreshResponse() throws JMSException;

  /**
   * The one create method for a client request besides createMessageRequest; the others build
   * responses.
   */
  public Packet createProducerCreateRequest(int session_id, String destination_name, byte destination_type) throws JMSException;

  public Packet createProducerCreateResponse(int session_id, long producer_id) throws JMSException;

  public Packet createProducerCloseResponse(int session_id, long producer_id) throws JMSException;

  public Packet createQueueBrowserCreateResponse(int session_id, long browser_id) throws JMSException;

  public Packet createQueueBrowserEnumerationResponse(int session_id, long browser_id) throws JMSException;

  public Packet createDestinationCreateResponse(long connection_id, int destination_id, String destination_name) throws JMSException;

  public Packet createDestinationDeleteResponse(long connection_id, int destination_id) throws JMSException;

  public Packet createDestinationNameResponse(String destination_name) throws JMSException;

  public Packet createMessageAcknowledgeResponse() throws JMSException;

  public Packet createStartMessageDeliveryResponse() throws JMSException;

  public Packet createSubscriptionRemoveResponse(String subscription_name) throws JMSException;

  public Packet createServerExceptionResponse(Exception exception) throws JMSException;
}
