/*
 * Runs a host with two server nodes behind a dispatcher and checks cluster behaviour in two ways:
 * over TCP, and through a ServerClientAdapter built on the server container instead of the TCP
 * port. Over TCP it checks that a client placed on the node that owns no queue still reaches the
 * other node's queues. It also checks that the remaining node takes over the lock and the queues
 * when the owner stops. Each test gets a fresh host on a free port in start, which stop shuts
 * down, so no broker state passes from one test to the next. The static helpers open, text and
 * send hold the request sequence every TCP test follows: connect, start, create a session, resolve
 * a destination id, create a producer, then send.
 */
package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.jms.client.connection.Connection;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.server.ServerClientAdapter;
import com.sap.jms.server.ServerComponentAccessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.management.MBeanServerFactory;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two server nodes (101 owns the lock and the demo queues, 102) behind dispatcher 100. */
public class ClusterTest {

  Host host;
  int port;

  @Before
  public void start() throws Exception {
    // A new free port and a host with two server nodes for each test; stop releases the host after
    // the test.
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 2);
  }

  @After
  public void stop() throws Exception {
    host.stop();
  }

  /** A TCP client with a started connection and one session: {connection, session}. */
  static long[] open(BrokerClient client) throws Exception {
    // The connection is started before the session exists, so consumers created later receive at
    // once. The session id comes back as an int but is kept in the long array, and callers cast it
    // back with (int) cs[1].
    long connection = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
        "Administrator", "admin", null))).getConnectionID();
    client.ok(new ConnectionStartRequest(connection));
    return new long[] {connection, ((SessionCreateResponse) client.ok(new SessionCreateRequest(connection, false, (byte) 1))).getSessionID()};
  }

  static MessageRequest text(long[] cs, int destination, int id, String text) throws Exception {
    MessageRequest m = new MessageRequest((byte) 2, 0, cs[0], (int) cs[1]);
    m.setJMSDestinationID(destination);
    // Delivery mode 2 is persistent in JMS, which is what lets the message outlive the lock
    // owner's stop in theOtherNodeTakesOverWhenTheLockOwnerStops.
    m.setJMSDeliveryMode(2);
    m.setJMSTimestamp(System.currentTimeMillis());
    // Only the last byte varies with id, so the messages of one test get distinct ids as long as
    // their id arguments differ.
    m.setJMSMessageIDAsBytes(new byte[] {9, 8, 7, 6, 5, 4, 3, (byte) id});
    m.setMessageBody(text);
    return m;
  }

  /** Creates a producer on the queue and sends the text through it. */
  static void send(BrokerClient client, long[] cs, String queue, int id, String text) throws Exception {
    // The message must carry the destination id, so the queue name is resolved first. The producer
    // is then registered on the session, and the answer to the message must be a MessageResponse.
    int q = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(cs[0], queue, (byte) 0, false))).getDestinationID();
    client.ok(new ProducerCreateRequest((int) cs[1], queue, (byte) 0));
    assertTrue(client.ok(text(cs, q, id, text)) instanceof com.sap.jms.protocol.message.MessageResponse);
  }

  static Object body(Packet p) throws Exception {
    // Anything other than a message is returned as it is, including the null from a timed-out
    // receive or poll, so a failed assertEquals shows what arrived instead of throwing a cast
    // error.
    return p instanceof MessageRequest ? ((MessageRequest) p).getMessageBody() : p;
  }

  String shell(int node, String command) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The command's output is captured in memory and returned as text for the tests to match.
    host.getNode(node).getShell().execute(command, System.in, new PrintStream(out));
    return out.toString();
  }

  @Test
  public void secondNodeRoutesToTheQueuesOfTheFirst() throws Exception {
    // the dispatcher balances round robin: a to node 101, then b to node 102, which owns no queue
    BrokerClient a = new BrokerClient(port);
    long[] ca = open(a);
    BrokerClient b = new BrokerClient(port);
    long[] cb = open(b);
    // Proves that b landed on node 102. The regex uses (?s) so that . also matches line breaks,
    // and it needs a listing line with a number, then b's connection id, then 100.
    assertTrue(shell(102, "jms list connections default").matches("(?s).*\\n\\s+\\d+\\s+" + (int) cb[0] + "\\s+100\\s.*"));
    a.ok(new ConsumerCreateRequest(ca[0], (int) ca[1], "sapDemoQueue", (byte) 0, "", false, "", 1 << 20));
    b.ok(new ConsumerCreateRequest(cb[0], (int) cb[1], "sapDemoQueue2", (byte) 0, "", false, "", 1 << 20));
    // All three sends come from b on node 102, while the class note places the demo queues on node
    // 101.
    send(b, cb, "sapDemoQueue", 1, "to a consumer on node 101");
    send(b, cb, "sapDemoQueue2", 2, "to a consumer on node 102");
    send(b, cb, "sapDemoQueue2", 3, "and one more");
    assertEquals("to a consumer on node 101", body(a.receive(5000)));
    // node 101 reads node 102's answer to each delivery before it delivers the next
    assertEquals("to a consumer on node 102", body(b.receive(5000)));
    // The third message also goes to b's consumer, after the second.
    assertEquals("and one more", body(b.receive(5000)));
    a.close();
    b.close();
  }

  @Test
  public void theOtherNodeTakesOverWhenTheLockOwnerStops() throws Exception {
    BrokerClient a = new BrokerClient(port);
    open(a);
    BrokerClient b = new BrokerClient(port);
    long[] cb = open(b);
    send(b, cb, "sapDemoQueue", 1, "before");
    // The JMS service on lock owner 101 is stopped while a's connection is still open there.
    host.stopService(host.getNode(101));
    host.awaitEvents();
    // The configuration is read through node 102's own configuration handler, with empty
    // properties and a fresh MBean server, so the asserts see the lock owner and the queue
    // placement as stored for node 102.
    JMSServiceMBean config = ConfigurationRepositoryFactory.getJMSServiceInfo(host.getNode(102).getConfigurationHandlerFactory(),
        new Properties(), MBeanServerFactory.newMBeanServer());
    assertEquals(102, config.getLockOwnerClusterId());
    assertEquals(102, config.getServerInstance("default").getDestination("sapDemoQueue").getCurrentNodeID());
    InitialContext naming = new InitialContext();
    // The factory and queue names bound in naming still resolve after node 101's service is gone.
    assertTrue(naming.lookup("jmsfactory/default/QueueConnectionFactory") instanceof javax.jms.QueueConnectionFactory);
    assertTrue(naming.lookup("jmsqueues/default/sapDemoQueue") instanceof javax.jms.Queue);

    // the dispatcher waited for the new owner and closed every client connection, b's on node 102 too
    assertTrue(shell(100, "jms list").contains("List of 0 JMS client connections"));
    a.close();
    b.close();
    // a client that connects again is served by node 102; the persistent message moved with the queue
    BrokerClient c = new BrokerClient(port);
    long[] cc = open(c);
    // c sends 'after' before it creates its consumer, so both messages wait in the queue and must
    // come back in sending order, 'before' first.
    send(c, cc, "sapDemoQueue", 2, "after");
    c.ok(new ConsumerCreateRequest(cc[0], (int) cc[1], "sapDemoQueue", (byte) 0, "", false, "", 1 << 20));
    assertEquals("before", body(c.receive(5000)));
    assertEquals("after", body(c.receive(5000)));
    c.close();
  }

  @Test
  public void inServerClientThroughServerClientAdapter() throws Exception {
    final LinkedBlockingQueue<Packet> delivered = new LinkedBlockingQueue<Packet>();
    // The adapter works on the server container directly and is given the thread system before its
    // first request.
    ServerClientAdapter adapter = new ServerClientAdapter(ServerComponentAccessor.container);
    adapter.setThreadSystem(ServerComponentAccessor.threadSystem);
    // the client library sets its connection once the create request is answered
    long connection = ((ConnectionCreateResponse) adapter.sendAndWait(new ConnectionCreateRequest("default",
        "QueueConnectionFactory", "Administrator", "admin", null))).getConnectionID();
    // Delivered messages arrive through onPacketReceived and are collected in the blocking queue;
    // the other callbacks do nothing, and isClosed answers false.
    adapter.setConnection(new Connection() {
      public void onPacketReceived(Packet packet) {
        delivered.add(packet);
      }

      public void onException(JMSException exception) {
      }

      public boolean isClosed() {
        return false;
      }

      public void setAdapterClosed() {
      }
    });
    long[] cs = {connection, ((SessionCreateResponse) adapter.sendAndWait(new SessionCreateRequest(connection, false, (byte) 1))).getSessionID()};
    int q = ((DestinationCreateResponse) adapter.sendAndWait(new DestinationCreateRequest(connection, "sapDemoQueue", (byte) 0, false))).getDestinationID();
    assertTrue(adapter.sendAndWait(new ProducerCreateRequest((int) cs[1], "sapDemoQueue", (byte) 0)) instanceof ProducerCreateResponse);
    assertTrue(adapter.sendAndWait(text(cs, q, 1, "inside")) instanceof com.sap.jms.protocol.message.MessageResponse);
    assertTrue(adapter.sendAndWait(new ConsumerCreateRequest(connection, (int) cs[1], "sapDemoQueue", (byte) 0, "", false, "", 1 << 20)) instanceof ConsumerCreateResponse);
    // The connection is started only after the consumer exists. poll returns null if nothing
    // arrives within five seconds, and body passes that null on to the assert.
    adapter.sendAndWait(new ConnectionStartRequest(connection));
    assertEquals("inside", body(delivered.poll(5, TimeUnit.SECONDS)));
    adapter.close();
  }

  @Test
  public void inServerClientNamingAnUnknownInstanceGetsAJMSException() throws Exception {
    ServerClientAdapter adapter = new ServerClientAdapter(ServerComponentAccessor.container);
    adapter.setThreadSystem(ServerComponentAccessor.threadSystem);
    try {
      // Unlike the TCP client, which gets no answer for an unknown instance, sendAndWait here
      // throws a JMSException.
      adapter.sendAndWait(new ConnectionCreateRequest("nosuch", "QueueConnectionFactory", "Administrator", "admin", null));
      fail("connection created on an unknown instance");
    } catch (JMSException expected) {
    }
    adapter.close();
  }
}
