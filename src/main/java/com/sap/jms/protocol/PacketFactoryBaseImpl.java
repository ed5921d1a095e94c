/*
 * Decodes received packet bytes through a type-to-class table and builds the response packets sent
 * back to clients. Both constructors fill the table with the same codes; the one taking an
 * allocator also replaces the static PacketImpl.MEMORY_ALLOCATOR, which is the fallback
 * MultiPacketImpl uses when no allocator of its own is set. createPacket reads the type byte from
 * the header, finds the class and calls its (byte[], int, int) constructor by reflection, so every
 * failure leaves as a JMSException. releasePacket gives buffers back only when the factory was
 * built with pooling on, and each create method builds a new packet from its arguments.
 */
package com.sap.jms.protocol;

import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.message.MessageResponse;
import com.sap.jms.protocol.notification.ConnectionCloseRequest;
import com.sap.jms.protocol.notification.ConnectionCloseResponse;
import com.sap.jms.protocol.notification.ConnectionCreateRequest;
import com.sap.jms.protocol.notification.ConnectionCreateResponse;
import com.sap.jms.protocol.notification.ConnectionStartRequest;
import com.sap.jms.protocol.notification.ConnectionStartResponse;
import com.sap.jms.protocol.notification.ConnectionStopRequest;
import com.sap.jms.protocol.notification.ConnectionStopResponse;
import com.sap.jms.protocol.notification.ConsumerCloseRequest;
import com.sap.jms.protocol.notification.ConsumerCloseResponse;
import com.sap.jms.protocol.notification.ConsumerCreateRequest;
import com.sap.jms.protocol.notification.ConsumerCreateResponse;
import com.sap.jms.protocol.notification.ConsumerRefreshRequest;
import com.sap.jms.protocol.notification.ConsumerRefreshResponse;
import com.sap.jms.protocol.notification.DestinationCreateRequest;
import com.sap.jms.protocol.notification.DestinationCreateResponse;
import com.sap.jms.protocol.notification.DestinationDeleteRequest;
import com.sap.jms.protocol.notification.DestinationDeleteResponse;
import com.sap.jms.protocol.notification.DestinationNameRequest;
import com.sap.jms.protocol.notification.DestinationNameResponse;
import com.sap.jms.protocol.notification.MessageAcknowledgeRequest;
import com.sap.jms.protocol.notification.MessageAcknowledgeResponse;
import com.sap.jms.protocol.notification.ProducerCloseRequest;
import com.sap.jms.protocol.notification.ProducerCloseResponse;
import com.sap.jms.protocol.notification.ProducerCreateRequest;
import com.sap.jms.protocol.notification.ProducerCreateResponse;
import com.sap.jms.protocol.notification.QueueBrowserCloseRequest;
import com.sap.jms.protocol.notification.QueueBrowserCreateRequest;
import com.sap.jms.protocol.notification.QueueBrowserCreateResponse;
import com.sap.jms.protocol.notification.QueueBrowserEnumerationRequest;
import com.sap.jms.protocol.notification.QueueBrowserEnumerationResponse;
import com.sap.jms.protocol.notification.ServerExceptionResponse;
import com.sap.jms.protocol.notification.SessionCloseRequest;
import com.sap.jms.protocol.notification.SessionCloseResponse;
import com.sap.jms.protocol.notification.SessionCommitRequest;
import com.sap.jms.protocol.notification.SessionCommitResponse;
import com.sap.jms.protocol.notification.SessionCreateRequest;
import com.sap.jms.protocol.notification.SessionCreateResponse;
import com.sap.jms.protocol.notification.SessionRecoverRequest;
import com.sap.jms.protocol.notification.SessionRecoverResponse;
import com.sap.jms.protocol.notification.SessionRollbackRequest;
import com.sap.jms.protocol.notification.SessionRollbackResponse;
import com.sap.jms.protocol.notification.SessionStartRequest;
import com.sap.jms.protocol.notification.SessionStartResponse;
import com.sap.jms.protocol.notification.SessionStopRequest;
import com.sap.jms.protocol.notification.SessionStopResponse;
import com.sap.jms.protocol.notification.StartMessageDeliveryRequest;
import com.sap.jms.protocol.notification.StartMessageDeliveryResponse;
import com.sap.jms.protocol.notification.SubscriptionRemoveRequest;
import com.sap.jms.protocol.notification.SubscriptionRemoveResponse;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;

/**
 * Packet factory of the client protocol. packet_classes maps each type code to the class whose
 * public (byte[], int, int) constructor decodes it; subclasses add their own codes.
 */
public class PacketFactoryBaseImpl implements PacketFactory
{
  /**
   * The constructor signature createPacket looks up on each registered class; a class without a
   * public constructor of exactly these types fails there with NoSuchMethodException, which
   * reaches the caller linked inside a JMSException.
   */
  private static final Class[] PARSE_PARAMETERS = {byte[].class, int.class, int.class};

  /**
   * Type code to decoding class. Both constructors fill it before they return, so anything a
   * subclass constructor puts here comes after the base entries.
   */
  protected HashMapIntObject packet_classes = new HashMapIntObject(128);

  /**
   * Only read by getMemoryAllocator; releasePacket leaves the freeing to the packet's own
   * clearBuffer.
   */
  private MemoryAllocator m_memory_allocator;
  /**
   * True only when the two-argument constructor was given true; while false, releasePacket does
   * nothing.
   */
  private boolean m_pool_used;

  /**
   * Uses the allocator packets already use, and no pooling.
   */
  public PacketFactoryBaseImpl()
  {
    // Reads the static at construction time; if another factory later sets
    // PacketImpl.MEMORY_ALLOCATOR, this field keeps the older allocator.
    m_memory_allocator = PacketImpl.MEMORY_ALLOCATOR;
    m_pool_used = false;
    registerPacketClasses();
  }

  /**
   * The allocator becomes the one every packet takes its buffer from. With pool_used, released
   * packets give their buffers back to it.
   */
  public PacketFactoryBaseImpl(MemoryAllocator memory_allocator, boolean pool_used)
  {
    m_memory_allocator = memory_allocator;
    m_pool_used = pool_used;
    // A static field is shared by every factory and packet class in the class loader, so the last
    // factory built this way decides every later use of PacketImpl.MEMORY_ALLOCATOR, including
    // MultiPacketImpl's fallback.
    PacketImpl.MEMORY_ALLOCATOR = memory_allocator;
    registerPacketClasses();
  }

  /**
   * Private and called only from the constructors, so a subclass cannot skip it by overriding; it
   * can only put more entries into packet_classes afterwards.
   */
  private void registerPacketClasses()
  {
    // The six message codes all decode through MessageRequest; MessageResponse and every
    // notification class below register under their own TYPE_ID.
    packet_classes.put(PacketTypes.BYTES_MESSAGE, MessageRequest.class);
    packet_classes.put(PacketTypes.TEXT_MESSAGE, MessageRequest.class);
    packet_classes.put(PacketTypes.STREAM_MESSAGE, MessageRequest.class);
    packet_classes.put(PacketTypes.MAP_MESSAGE, MessageRequest.class);
    packet_classes.put(PacketTypes.OBJECT_MESSAGE, MessageRequest.class);
    packet_classes.put(PacketTypes.GENERIC_MESSAGE, MessageRequest.class);
    packet_classes.put(MessageResponse.TYPE_ID, MessageResponse.class);
    packet_classes.put(ConnectionCloseRequest.TYPE_ID, ConnectionCloseRequest.class);
    packet_classes.put(ConnectionCloseResponse.TYPE_ID, ConnectionCloseResponse.class);
    packet_classes.put(ConnectionCreateRequest.TYPE_ID, ConnectionCreateRequest.class);
    packet_classes.put(ConnectionCreateResponse.TYPE_ID, ConnectionCreateResponse.class);
    packet_classes.put(ConnectionStartRequest.TYPE_ID, ConnectionStartRequest.class);
    packet_classes.put(ConnectionStartResponse.TYPE_ID, ConnectionStartResponse.class);
    packet_classes.put(ConnectionStopRequest.TYPE_ID, ConnectionStopRequest.class);
    packet_classes.put(ConnectionStopResponse.TYPE_ID, ConnectionStopResponse.class);
    packet_classes.put(SessionCreateRequest.TYPE_ID, SessionCreateRequest.class);
    packet_classes.put(SessionCreateResponse.TYPE_ID, SessionCreateResponse.class);
    packet_classes.put(SessionCloseRequest.TYPE_ID, SessionCloseRequest.class);
    packet_classes.put(SessionCloseResponse.TYPE_ID, SessionCloseResponse.class);
    packet_classes.put(SessionCommitRequest.TYPE_ID, SessionCommitRequest.class);
    packet_classes.put(SessionCommitResponse.TYPE_ID, SessionCommitResponse.class);
    packet_classes.put(SessionRollbackRequest.TYPE_ID, SessionRollbackRequest.class);
    packet_classes.put(SessionRollbackResponse.TYPE_ID, SessionRollbackResponse.class);
    packet_classes.put(SessionRecoverRequest.TYPE_ID, SessionRecoverRequest.class);
    packet_classes.put(SessionRecoverResponse.TYPE_ID, SessionRecoverResponse.class);
    packet_classes.put(SessionStartRequest.TYPE_ID, SessionStartRequest.class);
    packet_classes.put(SessionStartResponse.TYPE_ID, SessionStartResponse.class);
    packet_classes.put(SessionStopRequest.TYPE_ID, SessionStopRequest.class);
    packet_classes.put(SessionStopResponse.TYPE_ID, SessionStopResponse.class);
    packet_classes.put(ConsumerCreateRequest.TYPE_ID, ConsumerCreateRequest.class);
    packet_classes.put(ConsumerCreateResponse.TYPE_ID, ConsumerCreateResponse.class);
    packet_classes.put(ConsumerCloseRequest.TYPE_ID, ConsumerCloseRequest.class);
    packet_classes.put(ConsumerCloseResponse.TYPE_ID, ConsumerCloseResponse.class);
    packet_classes.put(ConsumerRefreshRequest.TYPE_ID, ConsumerRefreshRequest.class);
    packet_classes.put(ConsumerRefreshResponse.TYPE_ID, ConsumerRefreshResponse.class);
    packet_classes.put(ProducerCreateRequest.TYPE_ID, ProducerCreateRequest.class);
    packet_classes.put(ProducerCreateResponse.TYPE_ID, ProducerCreateResponse.class);
    packet_classes.put(ProducerCloseRequest.TYPE_ID, ProducerCloseRequest.class);
    packet_classes.put(ProducerCloseResponse.TYPE_ID, ProducerCloseResponse.class);
    packet_classes.put(QueueBrowserCreateRequest.TYPE_ID, QueueBrowserCreateRequest.class);
    packet_classes.put(QueueBrowserCreateResponse.TYPE_ID, QueueBrowserCreateResponse.class);
    packet_classes.put(QueueBrowserCloseRequest.TYPE_ID, QueueBrowserCloseRequest.class);
    packet_classes.put(QueueBrowserEnumerationRequest.TYPE_ID, QueueBrowserEnumerationRequest.class);
    packet_classes.put(QueueBrowserEnumerationResponse.TYPE_ID, QueueBrowserEnumerationResponse.class);
    packet_classes.put(DestinationCreateRequest.TYPE_ID, DestinationCreateRequest.class);
    packet_classes.put(DestinationCreateResponse.TYPE_ID, DestinationCreateResponse.class);
    packet_classes.put(DestinationDeleteRequest.TYPE_ID, DestinationDeleteRequest.class);
    packet_classes.put(DestinationDeleteResponse.TYPE_ID, DestinationDeleteResponse.class);
    packet_classes.put(DestinationNameRequest.TYPE_ID, DestinationNameRequest.class);
    packet_classes.put(DestinationNameResponse.TYPE_ID, DestinationNameResponse.class);
    packet_classes.put(MessageAcknowledgeRequest.TYPE_ID, MessageAcknowledgeRequest.class);
    packet_classes.put(MessageAcknowledgeResponse.TYPE_ID, MessageAcknowledgeResponse.class);
    packet_classes.put(SubscriptionRemoveRequest.TYPE_ID, SubscriptionRemoveRequest.class);
    packet_classes.put(SubscriptionRemoveResponse.TYPE_ID, SubscriptionRemoveResponse.class);
    packet_classes.put(StartMessageDeliveryRequest.TYPE_ID, StartMessageDeliveryRequest.class);
    packet_classes.put(StartMessageDeliveryResponse.TYPE_ID, StartMessageDeliveryResponse.class);
    packet_classes.put(ServerExceptionResponse.TYPE_ID, ServerExceptionResponse.class);
  }

  /**
   * Decodes the packet at buffer[offset] with the class registered for its type; the bytes are
   * not copied.
   */
  public Packet createPacket(byte[] buffer, int offset, int length) throws JMSException
  {
    // Rejects input whose range from offset over length bytes would leave the buffer, or that is
    // shorter than a header. The end test subtracts instead of adding so a huge offset cannot
    // wrap: with a 100-byte buffer, offset 2147483600 and length 100, offset + length overflows to
    // a negative number, but offset > 100 - 100 holds and the packet is refused. With a 50-byte
    // buffer and offset 10, length 40 passes and length 41 fails.
    if (buffer == null || offset < 0 || length < PacketImpl.HEADER_SIZE || offset > buffer.length - length)
    {
      throw new JMSException("Not a packet: " + length + " bytes at offset " + offset);
    }
    // The type byte is read from the header relative to offset, not from the start of the array.
    byte type = buffer[offset + PacketImpl.POS_TYPE];
    // The byte key is widened to int for the lookup; an unregistered code gives null.
    Class packet_class = (Class) packet_classes.get(type);
    if (packet_class == null)
    {
      throw new JMSException("Unknown packet type " + type);
    }
    // Holds the failure from whichever catch ran; the code after the try runs only on failure,
    // since success returns and a constructor's JMSException is rethrown.
    Throwable cause;
    try
    {
      // The constructor is looked up and called on every decode. Lookup errors, an abstract class,
      // access errors and a ClassCastException from a class that is not a Packet all fall to the
      // generic catch below.
      return (Packet) packet_class.getConstructor(PARSE_PARAMETERS).newInstance(
        new Object[] {buffer, new Integer(offset), new Integer(length)});
    }
    catch (InvocationTargetException e)
    {
      // What the constructor itself threw; a JMSException, including subclasses such as
      // BufferUnderflowException, is passed on as it is and keeps its class.
      cause = e.getTargetException();
      if (cause instanceof JMSException)
      {
        throw (JMSException) cause;
      }
    }
    catch (Exception e)
    {
      cause = e;
    }
    // The message carries the cause's toString, so for a constructor that throws
    // IllegalArgumentException the text names that class and its message after the type code.
    JMSException jmse = new JMSException("Cannot decode packet type " + type + ": " + cause);
    // An Error thrown by a constructor is named in the message but not linked, since
    // setLinkedException takes only an Exception.
    if (cause instanceof Exception)
    {
      jmse.setLinkedException((Exception) cause);
    }
    throw jmse;
  }

  /**
   * With pooling, the packet's buffer goes back to the allocator; the packet must not be used
   * afterwards.
   */
  public void releasePacket(Packet packet)
  {
    // Without pooling, or for null, the packet keeps its buffer and nothing is given back to the
    // allocator.
    if (m_pool_used && packet != null)
    {
      packet.clearBuffer();
    }
  }

  public MemoryAllocator getMemoryAllocator()
  {
    // The allocator passed in or, with the no-argument constructor, the value
    // PacketImpl.MEMORY_ALLOCATOR had then; it can differ from the current static after another
    // factory has replaced it.
    return m_memory_allocator;
  }

  public Packet createMessageRequest() throws JMSException
  {
    // Always GENERIC_MESSAGE; the other five message codes arise in this class only through
    // createPacket.
    return new MessageRequest(PacketTypes.GENERIC_MESSAGE, 0, 0L, 0);
  }

  public Packet createConnectionCreateResponse(long connection_id) throws JMSException
  {
    // The connection responses take only the connection id; the session responses below add the
    // session id.
    return new ConnectionCreateResponse(connection_id);
  }

  public Packet createConnectionCloseResponse(long connection_id) throws JMSException
  {
    return new ConnectionCloseResponse(connection_id);
  }

  public Packet createConnectionStartResponse(long connection_id) throws JMSException
  {
    return new ConnectionStartResponse(connection_id);
  }

  public Packet createConnectionStopResponse(long connection_id) throws JMSException
  {
    return new ConnectionStopResponse(connection_id);
  }

  public Packet createSessionCreateResponse(long connection_id, int session_id, long message_id_base) throws JMSException
  {
    // message_id_base is passed to the packet as given; the factory checks none of the ids.
    return new SessionCreateResponse(connection_id, session_id, message_id_base);
  }

  public Packet createSessionCloseResponse(long connection_id, int session_id) throws JMSException
  {
    return new SessionCloseResponse(connection_id, session_id);
  }

  public Packet createSessionCommitResponse(long connection_id, int session_id) throws JMSException
  {
    return new SessionCommitResponse(connection_id, session_id);
  }

  public Packet createSessionRollbackResponse(long connection_id, int session_id) throws JMSException
  {
    return new SessionRollbackResponse(connection_id, session_id);
  }

  /**
   * Unlike the other session responses, the recover response takes no connection or session id.
   */
  public Packet createSessionRecoverResponse() throws JMSException
  {
    return new SessionRecoverResponse();
  }

  public Packet createSessionStartResponse(long connection_id, int session_id) throws JMSException
  {
    return new SessionStartResponse(connection_id, session_id);
  }

  public Packet createSessionStopResponse(long connection_id, int session_id) throws JMSException
  {
    return new SessionStopResponse(connection_id, session_id);
  }

  public Packet createConsumerCreateResponse(int session_id, long consumer_id, int destination_id) throws JMSException
  {
    // The argument order is session, consumer, destination, the same for the close response below;
    // the two int ids can be swapped without a compile error.
    return new ConsumerCreateResponse(session_id, consumer_id, destination_id);
  }

  public Packet createConsumerCloseResponse(int session_id, long consumer_id, int destination_id) throws JMSException
  {
    return new ConsumerCloseResponse(session_id, consumer_id, destination_id);
  }

  public Packet createConsumerRefreshResponse() throws JMSException
  {
    return new ConsumerRefreshResponse();
  }

  public Packet createProducerCreateRequest(int session_id, String destination_name, byte destination_type) throws JMSException
  {
    // The destination goes by name and type byte here, not by a destination id as in the consumer
    // responses.
    return new ProducerCreateRequest(session_id, destination_name, destination_type);
  }

  public Packet createProducerCreateResponse(int session_id, long producer_id) throws JMSException
  {
    return new ProducerCreateResponse(session_id, producer_id);
  }

  public Packet createProducerCloseResponse(int session_id, long producer_id) throws JMSException
  {
    return new ProducerCloseResponse(session_id, producer_id);
  }

  public Packet createQueueBrowserCreateResponse(int session_id, long browser_id) throws JMSException
  {
    return new QueueBrowserCreateResponse(session_id, browser_id);
  }

  public Packet createQueueBrowserEnumerationResponse(int session_id, long browser_id) throws JMSException
  {
    return new QueueBrowserEnumerationResponse(session_id, browser_id);
  }

  public Packet createDestinationCreateResponse(long connection_id, int destination_id, String destination_name) throws JMSException
  {
    // Carries both the id and the name, unlike the delete response, which takes only the id.
    return new DestinationCreateResponse(connection_id, destination_id, destination_name);
  }

  public Packet createDestinationDeleteResponse(long connection_id, int destination_id) throws JMSException
  {
    return new DestinationDeleteResponse(connection_id, destination_id);
  }

  public Packet createDestinationNameResponse(String destination_name) throws JMSException
  {
    return new DestinationNameResponse(destination_name);
  }

  public Packet createMessageAcknowledgeResponse() throws JMSException
  {
    return new MessageAcknowledgeResponse();
  }

  public Packet createStartMessageDeliveryResponse() throws JMSException
  {
    return new StartMessageDeliveryResponse();
  }

  public Packet createSubscriptionRemoveResponse(String subscription_name) throws JMSException
  {
    return new SubscriptionRemoveResponse(subscription_name);
  }

  public Packet createServerExceptionResponse(Exception exception) throws JMSException
  {
    // The exception is handed to the packet as it is; ServerExceptionResponse decides what of it
    // goes into the packet.
    return new ServerExceptionResponse(exception);
  }
}
