/*
 * Starts one broker host on a free port for the whole class, drives it with protocol requests
 * through BrokerClient, and then reads the server's own registries through the container accessor
 * to check what those requests left behind. Each test opens its own client and closes it in a
 * finally block. The host is shared by both tests and stopped once after them.
 */
package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.ServerComponentAccessor;
import com.sap.jms.server.context.DestinationContext;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the session container and its contexts, over TCP through the dispatcher. */
public class SessionRulesTest {

  /**
   * Created in start and stopped in stop, so a test must never stop it itself.
   */
  static Host host;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    // The port is chosen before the host starts, so every client in the class can connect to it.
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 1);
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  /**
   * A no-local durable subscriber is registered on its topic under the connection's unique id;
   * closing the connection must drop that registration.
   */
  @Test
  public void closingAConnectionDropsItsNoLocalDurableSubscribers() throws Exception {
    BrokerClient client = new BrokerClient(port);
    try {
      // Each reply is cast to the expected response type, so a reply of any other type fails the
      // test with a ClassCastException.
      long con = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "TopicConnectionFactory",
          "Administrator", "admin", null))).getConnectionID();
      int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(con, false, (byte) 1))).getSessionID();
      int topic = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(con, "sapDemoTopic", (byte) 1, false))).getDestinationID();
      client.ok(new ConsumerCreateRequest(con, s, "sapDemoTopic", (byte) 1, "", true, "rulesNoLocal", 1 << 20));
      // Reads the destination context straight from the server's registry, so the assertions see
      // the server's own bookkeeping, keyed by the connection id.
      DestinationContext d = ((JMSServerContainer) ServerComponentAccessor.container).getJMSServerInstance("default")
          .getRegistryService().getDestinationContext(topic);
      assertNotNull(d.getDurableSubscribers(con));
      client.ok(new ConnectionCloseRequest(con));
      // Polls up to 20 times at 100 ms, about 2 seconds in all, because the registration may still
      // be there when the close reply arrives.
      for (int i = 0; i < 20 && d.getDurableSubscribers(con) != null; i++) {
        Thread.sleep(100);
      }
      assertNull(d.getDurableSubscribers(con));
    } finally {
      client.close();
    }
  }

  /**
   * A consumer closed with a consumed message in a client-acknowledge session is kept until the
   * session resets; closing it again removes it at once.
   */
  @Test
  public void closingADelayedConsumerAgainRemovesIt() throws Exception {
    BrokerClient client = new BrokerClient(port);
    try {
      long con = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
          "Administrator", "admin", null))).getConnectionID();
      client.ok(new ConnectionStartRequest(con));
      // Session mode 2 is the client-acknowledge session from the test's doc, so the consumed
      // message is still unacknowledged when the consumer closes.
      int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(con, false, (byte) 2))).getSessionID();
      client.ok(new ProducerCreateRequest(s, "sapDemoQueue2", (byte) 0));
      // The message targets the id returned for the queue the producer uses, with delivery mode 1
      // and a fixed 8-byte id.
      MessageRequest m = new MessageRequest((byte) 2, 0, con, s);
      m.setJMSDestinationID(((DestinationCreateResponse) client.ok(new DestinationCreateRequest(con, "sapDemoQueue2", (byte) 0, false)))
          .getDestinationID());
      m.setJMSDeliveryMode(1);
      m.setJMSMessageIDAsBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
      m.setMessageBody("once");
      client.ok(m);
      long consumer = ((ConsumerCreateResponse) client.ok(new ConsumerCreateRequest(con, s, "sapDemoQueue2", (byte) 0, "", false,
          "", 1 << 20))).getConsumerID();
      // The consumer is created after the send, so the message is already waiting and arrives
      // within the 5 second wait.
      assertNotNull(client.receive(5000));
      client.ok(new ConsumerCloseRequest(con, s, consumer, 1));
      // A second close of the same consumer id must return a normal close response, not an error.
      assertTrue(client.ok(new ConsumerCloseRequest(con, s, consumer, 1)) instanceof ConsumerCloseResponse);
      // Checked right after the second close reply with no polling, so the removal must already be
      // done when the reply comes.
      assertNull(((JMSServerContainer) ServerComponentAccessor.container).getJMSServerInstance("default")
          .getRegistryService().getConsumerContext(consumer));
    } finally {
      client.close();
    }
  }
}
