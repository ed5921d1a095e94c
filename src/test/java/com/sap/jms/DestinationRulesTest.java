package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the destination container (agents, work lists, views) over TCP through the dispatcher. */
public class DestinationRulesTest {

  static Host host;
  static int port;
  static int nextId;

  final List<BrokerClient> clients = new ArrayList<BrokerClient>();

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
  public void closeClients() throws Exception {
    for (BrokerClient c : clients) {
      c.close();
    }
  }

  /** A connection, started or not, with one session. */
  class Client {
    final BrokerClient c;
    final long con;
    final int ses;

    Client(boolean started) throws Exception {
      c = new BrokerClient(port);
      clients.add(c);
      con = ((ConnectionCreateResponse) c.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
          "Administrator", "admin", null))).getConnectionID();
      if (started) {
        c.ok(new ConnectionStartRequest(con));
      }
      ses = ((SessionCreateResponse) c.ok(new SessionCreateRequest(con, false, (byte) 2))).getSessionID();
    }

    long consumer(String queue, String selector) throws Exception {
      return consumer(queue, 0, selector);
    }

    /** A consumer on a queue (type 0) or a topic subscriber (type 1). */
    long consumer(String destination, int type, String selector) throws Exception {
      return ((ConsumerCreateResponse) c.ok(new ConsumerCreateRequest(con, ses, destination, (byte) type, selector, false, "", 1 << 20))).getConsumerID();
    }

    /** A red, non-persistent text message of priority 4 to the queue. */
    void send(String queue, String text) throws Exception {
      send(queue, 0, text);
    }

    /** The same to a queue (type 0) or a topic (type 1). */
    void send(String destination, int type, String text) throws Exception {
      c.ok(new ProducerCreateRequest(ses, destination, (byte) type));
      MessageRequest m = new MessageRequest((byte) 2, 0, con, ses);
      m.setJMSDestinationID(((DestinationCreateResponse) c.ok(new DestinationCreateRequest(con, destination, (byte) type, false))).getDestinationID());
      m.setDestinationTopic(type == 1);
      m.setJMSDeliveryMode(1);
      m.setJMSPriority(4);
      m.setJMSTimestamp(System.currentTimeMillis());
      m.setJMSMessageIDAsBytes(new byte[] {5, 5, 5, 5, 5, 5, (byte) (++nextId >> 8), (byte) nextId});
      HashMapObjectObject properties = new HashMapObjectObject();
      properties.put("color", "red");
      m.setMessageProperties(properties);
      m.setMessageBody(text);
      c.ok(m);
    }

    String text(long millis) throws Exception {
      MessageRequest m = (MessageRequest) c.receive(millis);
      return m == null ? null : (String) m.getMessageBody();
    }

    /** Stops the session, recovers count messages of the consumer and starts the session again. */
    void recover(long consumer, int count) throws Exception {
      c.ok(new SessionStopRequest(con, ses));
      c.ok(new SessionRecoverRequest(con, ses, new long[] {consumer}, new int[] {count}));
      c.ok(new SessionStartRequest(con, ses));
    }
  }

  /**
   * A queue consumer closed without acknowledging hands its message back to the selector work
   * lists: one that already loaded it (shared by a consumer with the same selector) takes it again,
   * one that has loaded nothing yet (its connection is not started) leaves it to its next fill-up.
   */
  @Test
  public void closedConsumerReturnsMessageToSelectorWorkLists() throws Exception {
    Client a = new Client(true);
    a.c.ok(new DestinationCreateRequest(a.con, "rulesQueue", (byte) 0, false));
    long closing = a.consumer("rulesQueue", "color = 'red'");
    a.send("rulesQueue", "returned");
    assertEquals("returned", a.text(5000));
    Client b = new Client(true);
    b.consumer("rulesQueue", "color = 'red'");
    new Client(false).consumer("rulesQueue", "color IS NOT NULL");

    assertTrue(a.c.ok(new ConsumerCloseRequest(a.con, a.ses, closing, 0)) instanceof ConsumerCloseResponse);
    b.send("rulesQueue", "next");
    assertEquals("returned", b.text(5000));
    assertEquals("next", b.text(5000));
  }

  /**
   * Messages that a selector work list holds but another consumer takes are dropped from the list
   * with their size, so the list still has room for the next one: here a red consumer stops at
   * its client limit while its list holds a 50 kB message, a consumer without selector takes that
   * message and stops, and a second red consumer on the same list then gets a 90 kB message.
   */
  @Test
  public void selectorWorkListFreesRoomOfMessagesTakenElsewhere() throws Exception {
    String body = new String(new char[50000]).replace('\0', 'x');
    Client a = new Client(true);
    a.c.ok(new DestinationCreateRequest(a.con, "rulesQueue2", (byte) 0, false));
    for (int i = 0; i < 3; i++) {
      a.send("rulesQueue2", body);
    }
    a.c.ok(new ConsumerCreateRequest(a.con, a.ses, "rulesQueue2", (byte) 0, "color = 'red'", false, "", 60000));
    assertEquals(body, a.text(5000));
    Client b = new Client(true);
    b.consumer("rulesQueue2", "");
    assertEquals(body, b.text(5000));
    assertEquals(body, b.text(5000));
    b.c.ok(new ConnectionStopRequest(b.con));

    Client c = new Client(true);
    c.consumer("rulesQueue2", "color = 'red'");
    String big = new String(new char[90000]).replace('\0', 'y');
    c.send("rulesQueue2", big);
    assertEquals(big, c.text(5000));
  }

  /**
   * A message larger than a selector work list's limit still goes through the list, and a
   * consumer closed without acknowledging it hands it back to a consumer on the same list.
   */
  @Test
  public void selectorConsumerGetsAndReturnsAMessageAboveTheListLimit() throws Exception {
    Client b = new Client(false);
    b.c.ok(new DestinationCreateRequest(b.con, "rulesQueue3", (byte) 0, false));
    b.consumer("rulesQueue3", "color = 'red'");
    Client a = new Client(true);
    long closing = a.consumer("rulesQueue3", "color = 'red'");
    String big = new String(new char[200000]).replace('\0', 'x');
    a.send("rulesQueue3", big);
    assertEquals(big, a.text(5000));

    assertTrue(a.c.ok(new ConsumerCloseRequest(a.con, a.ses, closing, 0)) instanceof ConsumerCloseResponse);
    b.c.ok(new ConnectionStartRequest(b.con));
    assertEquals(big, b.text(5000));
  }

  /**
   * A topic subscriber that takes a publication fresh from its work list while it has a (here
   * empty) recovery pending gets it as a first delivery, although another subscriber has had the
   * same publication redelivered.
   */
  @Test
  public void firstDeliveryOfATopicMessageIsNotRedelivered() throws Exception {
    Client a = new Client(true);
    a.c.ok(new DestinationCreateRequest(a.con, "rulesTopic", (byte) 1, false));
    long recovering = a.consumer("rulesTopic", 1, "");
    Client b = new Client(false);
    long fresh = b.consumer("rulesTopic", 1, "");
    b.recover(fresh, 0);
    a.send("rulesTopic", 1, "published");
    MessageRequest first = (MessageRequest) a.c.receive(5000);
    assertFalse(first.getJMSRedelivered());
    a.recover(recovering, 1);
    assertTrue(((MessageRequest) a.c.receive(5000)).getJMSRedelivered());

    b.c.ok(new ConnectionStartRequest(b.con));
    MessageRequest m = (MessageRequest) b.c.receive(5000);
    assertEquals("published", m.getMessageBody());
    assertFalse(m.getJMSRedelivered());
  }
}
