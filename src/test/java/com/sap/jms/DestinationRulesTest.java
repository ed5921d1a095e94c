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
      return ((ConsumerCreateResponse) c.ok(new ConsumerCreateRequest(con, ses, queue, (byte) 0, selector, false, "", 1 << 20))).getConsumerID();
    }

    /** A red, non-persistent text message of priority 4 to the queue. */
    void send(String queue, String text) throws Exception {
      c.ok(new ProducerCreateRequest(ses, queue, (byte) 0));
      MessageRequest m = new MessageRequest((byte) 2, 0, con, ses);
      m.setJMSDestinationID(((DestinationCreateResponse) c.ok(new DestinationCreateRequest(con, queue, (byte) 0, false))).getDestinationID());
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
}
