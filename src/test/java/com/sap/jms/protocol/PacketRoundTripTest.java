/*
 * Checks that protocol packets keep their fields when their bytes are decoded again by the server
 * PacketFactoryImpl, and that a byte stream split into arbitrary chunks reassembles into the same
 * packets. Packets are built either by client request constructors or by the factory's create
 * methods, then passed through decode, which forces the decoder to honour a nonzero offset and an
 * explicit length. The stream test feeds concatenated packets to PacketManagerImpl one chunk at a
 * time through dynamic-proxy Connection and Data objects that expose only the methods the manager
 * reads. Message tests cover typed properties, text, map, object and bytes bodies, attaching a
 * body after decoding, and cloning.
 */
package com.sap.jms.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.frame.cluster.session.Data;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.protocol.notification.ConsumerCreateRequest;
import com.sap.jms.server.protocol.manager.PacketManagerImpl;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateRequest;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateResponse;
import com.sap.jms.server.protocol.notification.SubscriptionCreateRequest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Packets built by their create constructors come back with the same values when the server
 * factory decodes their bytes.
 */
public class PacketRoundTripTest {

  /**
   * One factory both builds and decodes the packets in every test of this instance.
   */
  private final com.sap.jms.server.protocol.PacketFactoryImpl factory =
    new com.sap.jms.server.protocol.PacketFactoryImpl();

  /** Decodes a copy of the packet's bytes placed at an offset inside a larger array. */
  private Packet decode(Packet packet) throws Exception {
    // The copy starts at index 3 of an array 7 bytes longer, leaving 3 bytes before and 4 after;
    // for a 40-byte packet the array is 47 long and the packet fills indexes 3 to 42.
    byte[] bytes = new byte[packet.getLength() + 7];
    System.arraycopy(packet.getBuffer(), packet.getOffset(), bytes, 3, packet.getLength());
    return factory.createPacket(bytes, 3, packet.getLength());
  }

  @Test
  public void consumerCreateRequestDecodesToSameValues() throws Exception {
    // The message filter argument is null; the decoded filter must also be null, not an empty
    // string.
    ConsumerCreateRequest request =
      new ConsumerCreateRequest(77L, 5, "queueA", (byte) 1, null, true, "sub", 4096);
    // A negative request ID checks that the sign survives encoding.
    request.setRequestID(-42L);

    ConsumerCreateRequest decoded = (ConsumerCreateRequest) decode(request);
    assertEquals(PacketTypes.CONSUMER_CREATE_REQUEST, decoded.getPacketType());
    assertEquals(-42L, decoded.getRequestID());
    assertEquals(77L, decoded.getConnectionID());
    assertEquals(5, decoded.getSessionID());
    assertEquals("queueA", decoded.getDestinationName());
    assertNull(decoded.getMessageFilter());
    assertEquals("sub", decoded.getSubscriptionName());
    assertTrue(decoded.isNoLocal());
    assertEquals(1, decoded.getType());
    assertEquals(4096, decoded.getClientLimit());
  }

  @Test
  public void agentPacketsDecodeToSameValues() throws Exception {
    // 1L << 40 does not fit in an int, so the decoded ID proves all 64 bits are kept; the zero
    // count checks that zero entries are not dropped.
    long[] consumers = {1L << 40, 3L};
    int[] counts = {7, 0};
    AgentAcknowledgeRequest ack =
      (AgentAcknowledgeRequest) decode(factory.createAgentAcknowledgeRequest(9, consumers, counts));
    assertEquals(9, ack.getDestinationID());
    assertArrayEquals(consumers, ack.getConsumerIDs());
    assertArrayEquals(counts, ack.getMessageCounts());

    AgentSetConsumerStateRequest state =
      (AgentSetConsumerStateRequest) decode(factory.createAgentSetConsumerStateRequest(4, 55L, 12, (byte) 2));
    assertEquals(55L, state.getConsumerID());
    assertEquals(2, state.getState());
    assertEquals(12, state.getConsumedMessages());

    Packet stateResponse = decode(factory.createAgentSetConsumerStateResponse(4, 55L, (byte) 1));
    // Exact class equality: the packet type in the bytes must map back to the response class
    // itself, not merely a compatible type.
    assertEquals(AgentSetConsumerStateResponse.class, stateResponse.getClass());
    assertEquals(55L, ((AgentSetConsumerStateResponse) stateResponse).getConsumerID());

    SubscriptionCreateRequest subscription =
      (SubscriptionCreateRequest) factory.createSubscriptionCreateRequest("durable", "topicB", false, null);
    // The consumer ID is set after the factory call and must still be part of the encoded bytes.
    subscription.setConsumerID(123L);
    subscription = (SubscriptionCreateRequest) decode(subscription);
    assertEquals("durable", subscription.getSubscriptionName());
    assertEquals("topicB", subscription.getDestinationName());
    assertNull(subscription.getMessageFilter());
    assertFalse(subscription.isNoLocal());
    assertEquals(123L, subscription.getConsumerID());
  }

  @Test
  public void messageWithPropertiesAndBodyRoundTrips() throws Exception {
    // The first argument is the session ID, asserted as 3 after decoding.
    MessageRequest message = (MessageRequest) factory.createMessageRequest(3, PacketTypes.TEXT_MESSAGE, 0);
    message.setConnectionID(21L);
    message.setConsumerID(99L);
    message.setJMSDestinationID(11);
    message.setDestinationTopic(true);
    message.setJMSReplyToID(12);
    message.setJMSExpiration(5000L);
    message.setJMSTimestamp(4000L);
    // Delivery mode 2 decodes as persistent and appears as "PERSISTENT" in the filter properties
    // checked further down.
    message.setJMSDeliveryMode(2);
    message.setJMSPriority(7);
    message.setJMSRedelivered(true);
    // The decoded message ID is "ID:" followed by the bytes in lowercase hex: 1, 2 and 0xAB give
    // "ID:0102ab".
    message.setJMSMessageIDAsBytes(new byte[] {1, 2, (byte) 0xAB});
    message.setJMSCorrelationID("corr");
    message.setJMSType("kind");
    // One property of each of eight wrapper types, so every typed property encoding is exercised;
    // the decoded map must hold exactly these 8.
    HashMapObjectObject properties = new HashMapObjectObject();
    properties.put("s", "value");
    properties.put("i", new Integer(-3));
    properties.put("l", new Long(1L << 50));
    properties.put("b", Boolean.TRUE);
    properties.put("d", new Double(2.5));
    properties.put("h", new Short((short) -2));
    properties.put("y", new Byte((byte) 8));
    properties.put("f", new Float(1.25f));
    message.setMessageProperties(properties);
    // Non-ASCII characters check that the text body is not limited to ASCII when encoded.
    message.setMessageBody("Gr\u00fc\u00dfe");
    // This message is flushed before its bytes are copied; the map and control messages below are
    // decoded without a flush.
    message.flush();

    MessageRequest decoded = (MessageRequest) decode(message);
    assertEquals(PacketTypes.TEXT_MESSAGE, decoded.getPacketType());
    assertEquals(21L, decoded.getConnectionID());
    assertEquals(3, decoded.getSessionID());
    assertEquals(11, decoded.getDestinationID());
    assertTrue(decoded.isDestinationTopic());
    assertEquals(12, decoded.getJMSReplyToID());
    // The reply-to topic flag was never set, so it must decode as false even though the
    // destination flag is true.
    assertFalse(decoded.isJMSReplyToTopic());
    assertEquals(5000L, decoded.getExpiration());
    assertEquals(4000L, decoded.getJMSTimestamp());
    assertTrue(decoded.isPersistent());
    assertEquals(7, decoded.getPriority());
    assertTrue(decoded.getJMSRedelivered());
    assertEquals("ID:0102ab", decoded.getJMSMessageID());
    assertEquals("corr", decoded.getJMSCorrelationID());
    assertEquals("kind", decoded.getJMSType());
    HashMapObjectObject got = decoded.getMessageProperties();
    assertEquals(8, got.size());
    String[] names = {"s", "i", "l", "b", "d", "h", "y", "f"};
    for (int i = 0; i < names.length; i++) {
      // The property name is the assertion message, so a failure names the type that did not
      // round-trip.
      assertEquals(names[i], properties.get(names[i]), got.get(names[i]));
    }
    assertEquals("PERSISTENT", decoded.getMessageFilterProperties().get("JMSDeliveryMode"));
    assertEquals("Gr\u00fc\u00dfe", decoded.getMessageBody());
    // The body starts right after the header: the body offset equals the header size.
    assertEquals(decoded.getMessageBodyOffset(), decoded.getHeaderSize());
    assertTrue(decoded.isLoaded());

    MessageRequest map = (MessageRequest) factory.createMessageRequest(3, PacketTypes.MAP_MESSAGE, 0);
    HashMapObjectObject entries = new HashMapObjectObject();
    entries.put("c", new Character('x'));
    entries.put("n", new Integer(4));
    map.setMessageBody(entries);
    // The correlation ID is set after the map body, so the header must still decode correctly once
    // a body has been written.
    map.setJMSCorrelationID("later");
    HashMapObjectObject body = (HashMapObjectObject) ((MessageRequest) decode(map)).getMessageBody();
    assertEquals(new Character('x'), body.get("c"));
    assertEquals(new Integer(4), body.get("n"));
  }

  @Test
  public void objectBodyReadsBackUnderAContextLoaderThatCannotSeeItsClass() throws Exception {
    MessageRequest message = (MessageRequest) factory.createMessageRequest(3, PacketTypes.OBJECT_MESSAGE, 0);
    HashMapObjectObject body = new HashMapObjectObject();
    body.put("k", "v");
    message.setMessageBody(body);
    Thread thread = Thread.currentThread();
    ClassLoader old = thread.getContextClassLoader();
    // A loader with no URLs and a null parent sees only bootstrap classes, so it cannot load
    // HashMapObjectObject; the object body must still deserialize under it.
    thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
    try {
      assertEquals("v", ((HashMapObjectObject) ((MessageRequest) decode(message)).getMessageBody()).get("k"));
    } finally {
      // Restoring the loader in finally keeps later tests on this thread unaffected, even when the
      // assertion fails.
      thread.setContextClassLoader(old);
    }
  }

  @Test
  public void attachedBodyLandsAtTheBodyOffsetOfAMessageInsideALargerArray() throws Exception {
    MessageRequest message = (MessageRequest) factory.createMessageRequest(3, PacketTypes.BYTES_MESSAGE, 0);
    message.setJMSCorrelationID("corr");
    message.setMessageBody(new byte[8]);
    message.flush();
    MessageRequest decoded = (MessageRequest) decode(message);
    byte[] body = {0, 0, 0, 0, 5, 6, 7, 8};
    // The first 4 bytes of the new body are overwritten with the decoded packet's length; bytes 5
    // to 8 stay as given, and the whole array must come back unchanged from getMessageBody.
    PacketImpl.setIntInternal(body, 0, decoded.getLength());

    decoded.attachBody(body, 0, body.length);
    assertArrayEquals(body, (byte[]) decoded.getMessageBody());
    // The header field is still readable after the body is attached.
    assertEquals("corr", decoded.getJMSCorrelationID());
  }

  @Test
  public void controlMessageGrowsFromEmptyPacketWithoutFlush() throws Exception {
    // A raw type byte rather than a PacketTypes constant; the message carries only a consumer ID
    // and properties, with no body and no flush.
    MessageRequest control = (MessageRequest) factory.createMessageRequest(8, (byte) 6, 0);
    control.setConsumerID(5L);
    HashMapObjectObject properties = new HashMapObjectObject();
    properties.put("JMS_SAP_EndMessage", Boolean.TRUE);
    properties.put("JMS_SAP_NextSize", new Integer(10000));
    control.setMessageProperties(properties);

    MessageRequest decoded = (MessageRequest) decode(control);
    assertEquals(8, decoded.getSessionID());
    assertEquals(Boolean.TRUE, decoded.getMessageProperties().get("JMS_SAP_EndMessage"));
    assertEquals(new Integer(10000), decoded.getMessageProperties().get("JMS_SAP_NextSize"));
    assertNull(decoded.getMessageBody());
    // With no body and no message ID set, both decode as null.
    assertNull(decoded.getJMSMessageID());
  }

  @Test
  public void cloneKeepsClassAndCopiesBytes() throws Exception {
    MessageRequest message = (MessageRequest) decode(factory.createMessageRequest(3, PacketTypes.BYTES_MESSAGE, 0));
    MessageRequest copy = (MessageRequest) ((PacketImpl) message).clone();
    // Changing the copy must leave the original at session 3, because the clone has its own
    // buffer.
    copy.setSessionID(99);
    assertNotSame(message.getBuffer(), copy.getBuffer());
    assertEquals(3, message.getSessionID());
    assertEquals(99, copy.getSessionID());
  }

  @Test
  public void streamCutAtOddPlacesGivesSamePackets() throws Exception {
    // Four packets of different kinds, so the stream mixes sizes and classes.
    Packet[] sent = {
      factory.createConnectionAbortRequest(5L),
      factory.createAgentRemoveRequest(2, 8L, "name"),
      factory.createMessageRequest(1, PacketTypes.TEXT_MESSAGE, 0),
      factory.createInstanceJoinRequest(3, (byte) 1),
    };
    int total = 0;
    for (int i = 0; i < sent.length; i++) {
      total += sent[i].getLength();
    }
    byte[] stream = new byte[total];
    int pos = 0;
    for (int i = 0; i < sent.length; i++) {
      System.arraycopy(sent[i].getBuffer(), sent[i].getOffset(), stream, pos, sent[i].getLength());
      pos += sent[i].getLength();
    }

    PacketManagerImpl manager = new PacketManagerImpl(PacketImpl.MEMORY_ALLOCATOR, 1 << 20);
    ArrayList received = new ArrayList();
    // Chunk lengths 1, 3, 17, 2, 40 and 9, then 11 for each further chunk, each clipped to the
    // bytes left; the first six chunks cover 72 bytes, so most cuts fall inside a packet header or
    // body.
    int[] cuts = {1, 3, 17, 2, 40, 9};
    pos = 0;
    for (int i = 0; pos < total; i++) {
      int length = Math.min(i < cuts.length ? cuts[i] : 11, total - pos);
      // Each call can complete zero or more packets; received keeps them in arrival order across
      // calls.
      RootIterator packets = manager.processData(connection(stream, pos, length));
      while (!packets.isAtEnd()) {
        received.add(packets.next());
      }
      pos += length;
    }

    // The count shows that no packet was lost, split or merged across chunk boundaries.
    assertEquals(sent.length, received.size());
    for (int i = 0; i < sent.length; i++) {
      Packet packet = (Packet) received.get(i);
      assertArrayEquals(bytes(sent[i]), bytes(packet));
      // Re-decoding each reassembled packet must give the class of the packet sent.
      assertEquals(sent[i].getClass(), factory.createPacket(packet.getBuffer(), packet.getOffset(), packet.getLength()).getClass());
    }
  }

  private static byte[] bytes(Packet packet) throws Exception {
    byte[] bytes = new byte[packet.getLength()];
    System.arraycopy(packet.getBuffer(), packet.getOffset(), bytes, 0, bytes.length);
    return bytes;
  }

  /** A client connection of the host whose request data is the given chunk. */
  private static Connection connection(final byte[] bytes, final int offset, final int length) {
    // The Data proxy returns the whole stream for getBytes, the offset for getOffset, and the
    // chunk length as an Integer for every other method called.
    final Data data = (Data) Proxy.newProxyInstance(Data.class.getClassLoader(), new Class[] {Data.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) {
          if (method.getName().equals("getBytes")) {
            return bytes;
          }
          return new Integer(method.getName().equals("getOffset") ? offset : length);
        }
      });
    // The Connection proxy answers getRequestData with the chunk and getConnectionId with 1; every
    // other method returns null.
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) {
          if (method.getName().equals("getRequestData")) {
            return data;
          }
          if (method.getName().equals("getConnectionId")) {
            return new Integer(1);
          }
          return null;
        }
      });
  }
}
