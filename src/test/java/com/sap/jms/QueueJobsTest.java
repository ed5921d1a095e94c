/*
 * Checks queue behaviour over TCP through the dispatcher, on one shared host with a single server
 * node. It covers the connection and session life cycle, priority order and acknowledgement,
 * recovery up to the delivery limit, transactions with their log file, browsing, and delivery
 * counts kept across a restart. Each test opens its own connection with connect, and closeClient
 * closes it afterwards. The helpers session, queueId, consumer and send each send one request and
 * return the id or MessageResponse from its answer, so tests chain them in the order the broker
 * needs: connection, session, destination id, consumer or producer, then messages.
 * unlimitedQueueStoresDeliveryAttemptsPastItsMaximum replaces the static host twice, so stop shuts
 * down the host started last.
 */
package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.boot.Launcher;
import com.sap.engine.frame.Host;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.message.MessageResponse;
import com.sap.jms.protocol.notification.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import javax.management.MBeanServerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7, jobs 1-5: connections, sessions and queues over TCP through the dispatcher. */
public class QueueJobsTest {

  static Host host;
  static int port;
  static int nextId;

  BrokerClient client;
  long connection;

  @BeforeClass
  public static void start() throws Exception {
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 1);
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  @After
  public void closeClient() throws Exception {
    // A test may never connect, or may clear client, so a null client is skipped.
    if (client != null) {
      client.close();
    }
  }

  void connect() throws Exception {
    client = new BrokerClient(port);
    // The connection is only created, not started, so nothing is delivered until a test sends
    // ConnectionStartRequest.
    connection = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
        "Administrator", "admin", null))).getConnectionID();
  }

  int session(boolean transacted, int mode) throws Exception {
    return ((SessionCreateResponse) client.ok(new SessionCreateRequest(connection, transacted, (byte) mode))).getSessionID();
  }

  int queueId(String name) throws Exception {
    // Resolves a queue name to the numeric destination id that messages must carry.
    return ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(connection, name, (byte) 0, false))).getDestinationID();
  }

  long consumer(int session, String queue) throws Exception {
    return ((ConsumerCreateResponse) client.ok(new ConsumerCreateRequest(connection, session, queue, (byte) 0, "", false, "", 1 << 20))).getConsumerID();
  }

  MessageResponse send(int session, int queue, byte kind, Object body, int priority) throws Exception {
    // Defaults to delivery mode 1, non-persistent.
    return send(session, queue, kind, body, priority, 1);
  }

  /** A message of the kind; delivery mode 2 persistent, 1 not. */
  MessageResponse send(int session, int queue, byte kind, Object body, int priority, int mode) throws Exception {
    MessageRequest m = new MessageRequest(kind, 0, connection, session);
    m.setJMSDestinationID(queue);
    m.setJMSPriority(priority);
    m.setJMSDeliveryMode(mode);
    m.setJMSTimestamp(System.currentTimeMillis());
    // The static counter changes the last byte of the message id for each message sent in the run.
    m.setJMSMessageIDAsBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) ++nextId});
    m.setMessageBody(body);
    return (MessageResponse) client.ok(m);
  }

  MessageRequest receive(long millis) throws Exception {
    return (MessageRequest) client.receive(millis);
  }

  String shell(String command) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Runs the command on node 1, the server, and fails unless the shell reports success.
    assertTrue(host.getNodes()[1].getShell().execute(command, System.in, new PrintStream(out)));
    return out.toString();
  }

  @Test
  public void connectionAndSession() throws Exception {
    client = new BrokerClient(port);
    // an unknown instance gets no connection context: the server only logs it, nothing comes back
    client.send(new ConnectionCreateRequest("noSuchInstance", "QueueConnectionFactory", "Administrator", "admin", null));
    assertNull(client.receive(1000));
    client.close();

    connect();
    int s = session(false, 1);
    int q = queueId("sapDemoQueue");
    long c = consumer(s, "sapDemoQueue");
    send(s, q, PacketTypes.TEXT_MESSAGE, "one", 4);
    assertNull(receive(300)); // not started yet
    assertTrue(client.ok(new ConnectionStartRequest(connection)) instanceof ConnectionStartResponse);
    assertEquals("one", receive(5000).getMessageBody());
    // Acknowledges one message for consumer c; the two arrays pair each consumer with its count.
    client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {1}));
    assertTrue(client.ok(new ConnectionStopRequest(connection)) instanceof ConnectionStopResponse);
    send(s, q, PacketTypes.TEXT_MESSAGE, "two", 4);
    // While the connection is stopped a new message is held: the receive times out, and the
    // message arrives only after the next start.
    assertNull(receive(300));
    client.ok(new ConnectionStartRequest(connection));
    assertEquals("two", receive(5000).getMessageBody());
    client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {1}));
    assertTrue(client.ok(new SessionCloseRequest(connection, s)) instanceof SessionCloseResponse);
    assertTrue(client.ok(new ConnectionCloseRequest(connection)) instanceof ConnectionCloseResponse);
    // the closed connection is gone: a further request finds no context and gets no answer
    client.send(new SessionCreateRequest(connection, false, (byte) 1));
    assertNull(client.receive(500));
  }

  @Test
  public void sendReceiveByPriorityAndAcknowledge() throws Exception {
    connect();
    int s = session(false, 2);
    int q = queueId("sapDemoQueue");
    client.ok(new ProducerCreateRequest(s, "sapDemoQueue", (byte) 0));
    HashMapObjectObject map = new HashMapObjectObject();
    map.put("k", "v");
    // Five bodies of different Java types. Message i gets kind BYTES_MESSAGE + i and priority i *
    // 2, which gives 0, 2, 4, 6 and 8.
    Object[] bodies = {new byte[] {1, 2}, "text", new byte[] {3}, map, Integer.valueOf(7)};
    for (int i = 0; i < bodies.length; i++) {
      send(s, q, (byte) (PacketTypes.BYTES_MESSAGE + i), bodies[i], i * 2);
    }
    // The consumer is created after all sends, so every message is queued before delivery starts
    // and priority alone sets the order.
    long c = consumer(s, "sapDemoQueue");
    client.ok(new ConnectionStartRequest(connection));
    // Highest priority comes first: i runs from 4 down to 0, so the first message has priority 8
    // and the Integer body, and the last has priority 0 and the bytes {1, 2}.
    for (int i = bodies.length - 1; i >= 0; i--) {
      MessageRequest m = receive(5000);
      assertEquals(PacketTypes.BYTES_MESSAGE + i, m.getPacketType());
      assertEquals(i * 2, m.getJMSPriority());
      Object body = m.getMessageBody();
      if (body instanceof byte[]) {
        // Byte arrays are compared by content; for the map only its one entry is checked.
        assertArrayEquals((byte[]) bodies[i], (byte[]) body);
      } else if (body instanceof HashMapObjectObject) {
        assertEquals("v", ((HashMapObjectObject) body).get("k"));
      } else {
        assertEquals(bodies[i], body);
      }
    }
    // One acknowledge with count 5 covers every message the consumer received.
    assertTrue(client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {bodies.length})) instanceof MessageAcknowledgeResponse);
    // acknowledged: a new consumer after this one closed gets nothing
    client.ok(new ConsumerCloseRequest(connection, s, c, 0));
    consumer(s, "sapDemoQueue");
    assertNull(receive(500));

    // call returns the error response instead of throwing, so its error code and exception type
    // can be read.
    Packet error = client.call(new ProducerCreateRequest(s, "noSuchQueue", (byte) 0));
    assertEquals("JMS0035", ((ServerExceptionResponse) error).getException().getErrorCode());
    assertTrue(((ServerExceptionResponse) error).getException() instanceof javax.jms.InvalidDestinationException);
    // closing unloads the queue; the acknowledged messages are not stored again
    assertTrue(client.ok(new ConnectionCloseRequest(connection)) instanceof ConnectionCloseResponse);
  }

  @Test
  public void recoverRedeliversUpToTheDeliveryLimit() throws Exception {
    connect();
    int s = session(false, 2);
    int q = queueId("sapDemoQueue2");
    long c = consumer(s, "sapDemoQueue2");
    client.ok(new ConnectionStartRequest(connection));
    send(s, q, PacketTypes.TEXT_MESSAGE, "again", 4);
    int deliveries = 0;
    // Each pass takes the message and checks that only the first delivery is unflagged. It then
    // stops the session, recovers one message and starts the session again. The loop ends when a
    // receive times out after one second.
    for (MessageRequest m; (m = receive(1000)) != null; ) {
      assertEquals("again", m.getMessageBody());
      assertEquals(deliveries > 0, m.getJMSRedelivered());
      deliveries++;
      client.ok(new SessionStopRequest(connection, s));
      assertTrue(client.ok(new SessionRecoverRequest(connection, s, new long[] {c}, new int[] {1})) instanceof SessionRecoverResponse);
      client.ok(new SessionStartRequest(connection, s));
    }
    // the queue's default limit: 5 delivery attempts, then the message is dead
    assertEquals(5, deliveries);
    // The dead-message listing must show sapDemoQueue2 with its id, the type Queue and a count of
    // 1.
    assertTrue(shell("jms list deadmsgs default").matches("(?s).*sapDemoQueue2\\s+" + q + "\\s+Queue\\s+1\\s.*"));
  }

  @Test
  public void acknowledgingMoreThanWasSentKeepsTheMessages() throws Exception {
    connect();
    int s = session(false, 2);
    int q = queueId("sapDemoQueue2");
    long c = consumer(s, "sapDemoQueue2");
    client.ok(new ConnectionStartRequest(connection));
    send(s, q, PacketTypes.TEXT_MESSAGE, "kept", 4);
    assertEquals("kept", receive(5000).getMessageBody());
    // Acknowledging two when the consumer holds one is answered with an error response.
    assertTrue(client.call(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {2})) instanceof ServerExceptionResponse);
    // the refused acknowledge left the message unacknowledged: recover sends it again
    client.ok(new SessionStopRequest(connection, s));
    client.ok(new SessionRecoverRequest(connection, s, new long[] {c}, new int[] {1}));
    client.ok(new SessionStartRequest(connection, s));
    MessageRequest again = receive(5000);
    assertEquals("kept", again.getMessageBody());
    assertTrue(again.getJMSRedelivered());
    client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {1}));
  }

  /**
   * A queue whose delivery attempts are not limited goes on counting them in the store past its
   * maximum: a message delivered before the program ends comes back marked redelivered.
   */
  @Test
  public void unlimitedQueueStoresDeliveryAttemptsPastItsMaximum() throws Exception {
    host.awaitEvents();
    host.stop();
    QueueMBean unlimited = ConfigurationRepositoryFactory.getJMSServiceInfo(
        host.getNodes()[1].getCoreContext().getConfigurationHandlerFactory(), new Properties(), MBeanServerFactory.newMBeanServer())
        .getServerInstance("default").createQueue("unlimitedQueue", false);
    // Written while the host is stopped, straight into node 1's configuration, so the restarted
    // broker loads the queue with these settings.
    unlimited.setDeliveryAttemptsLimited(false);
    unlimited.setMaxDeliveryAttempts(1);
    unlimited.applyChanges(true);
    // Launcher.start replaces the static host.
    host = Launcher.start(port, 1);

    connect();
    int s = session(false, 2);
    int q = queueId("unlimitedQueue");
    consumer(s, "unlimitedQueue");
    client.ok(new ConnectionStartRequest(connection));
    // Delivery mode 2, persistent, so the message is stored and survives the restart below.
    send(s, q, PacketTypes.TEXT_MESSAGE, "stored", 4, 2);
    // The first delivery is not flagged, and the client then closes without acknowledging.
    assertFalse(receive(5000).getJMSRedelivered());
    client.close();
    // Cleared so that closeClient does not close the closed client again if the restart fails
    // before connect assigns a new one.
    client = null;
    host.awaitEvents();
    host.stop();
    host = Launcher.start(port, 1);

    connect();
    s = session(false, 1);
    consumer(s, "unlimitedQueue");
    client.ok(new ConnectionStartRequest(connection));
    MessageRequest again = receive(5000);
    assertEquals("stored", again.getMessageBody());
    // Attempts past the maximum of 1 were stored, so the message comes back flagged as
    // redelivered.
    assertTrue(again.getJMSRedelivered());
  }

  @Test
  public void transactedSessionCommitsAndRollsBack() throws Exception {
    connect();
    // The transacted session takes mode 0, and a second, non-transacted session does the
    // consuming.
    int ts = session(true, 0);
    int s = session(false, 1);
    int q = queueId("sapDemoQueue2");
    long c = consumer(s, "sapDemoQueue2");
    client.ok(new ConnectionStartRequest(connection));
    client.ok(new ProducerCreateRequest(ts, "sapDemoQueue2", (byte) 0));
    // Cuts the Transaction Store value out of the configuration listing: (?s) lets .* cross lines,
    // and the group keeps the rest of that line after the spaces.
    String store = shell("jms list configuration default").replaceAll("(?s).*Transaction Store: *([^\\r\\n]*).*", "$1");
    // The session's log lies under the store in sapjms, then node 101 in hex (65), then 1, then TX
    // and the session id in hex, so session 10 writes TXa.tx.
    File log = new File(store, "sapjms/" + Integer.toHexString(101) + "/1/TX" + Integer.toHexString(ts) + ".tx");
    send(ts, q, PacketTypes.TEXT_MESSAGE, "committed", 4);
    // Nothing arrives before commit, while the log holds the pending send and so is longer than
    // one byte.
    assertNull(receive(300));
    assertTrue(log.length() > 1);
    assertTrue(client.ok(new SessionCommitRequest(connection, ts, new long[0], new int[0])) instanceof SessionCommitResponse);
    // Commit cuts the log to one byte, and the message is delivered after it.
    assertEquals(1, log.length());
    assertEquals("committed", receive(5000).getMessageBody());
    client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {1}));
    send(ts, q, PacketTypes.TEXT_MESSAGE, "rolled back", 4);
    assertTrue(client.ok(new SessionRollbackRequest(connection, ts, new long[0], new int[0])) instanceof SessionRollbackResponse);
    // After rollback the second message is never delivered.
    assertNull(receive(500));
    client.ok(new SessionCloseRequest(connection, ts));
    // Closing the transacted session deletes its log.
    assertFalse(log.exists());
    Packet error = client.call(new SessionCommitRequest(connection, s, new long[0], new int[0]));
    // Commit on a non-transacted session is refused with IllegalStateException.
    assertTrue(((ServerExceptionResponse) error).getException() instanceof javax.jms.IllegalStateException);
  }

  @Test
  public void browserSeesMessagesWithoutConsumingThem() throws Exception {
    connect();
    int s = session(false, 2);
    int q = queueId("sapDemoQueue");
    client.ok(new ProducerCreateRequest(s, "sapDemoQueue", (byte) 0));
    send(s, q, PacketTypes.TEXT_MESSAGE, "a", 4);
    send(s, q, PacketTypes.TEXT_MESSAGE, "b", 4);
    long b = ((QueueBrowserCreateResponse) client.ok(new QueueBrowserCreateRequest(connection, s, "sapDemoQueue", "", 1 << 20))).getBrowserID();
    client.ok(new ConnectionStartRequest(connection));
    // Browsing starts with the enumeration request, sent after the connection is started.
    assertTrue(client.ok(new QueueBrowserEnumerationRequest(connection, s, b)) instanceof QueueBrowserEnumerationResponse);
    assertEquals("a", receive(5000).getMessageBody());
    assertEquals("b", receive(5000).getMessageBody());
    MessageRequest end = receive(5000);
    // After the two messages comes a generic message whose enumeration-end property is true,
    // marking the end.
    assertEquals(PacketTypes.GENERIC_MESSAGE, end.getPacketType());
    assertEquals(Boolean.TRUE, end.getMessageProperties().get("JMS_SAP_EnumEnd"));
    client.ok(new QueueBrowserCloseRequest(connection, s, b));
    // The browsed messages stayed in the queue, so a consumer now gets both in order and
    // acknowledges them together.
    long c = consumer(s, "sapDemoQueue");
    assertEquals("a", receive(5000).getMessageBody());
    assertEquals("b", receive(5000).getMessageBody());
    client.ok(new MessageAcknowledgeRequest(connection, s, new long[] {c}, new int[] {2}));
  }
}
