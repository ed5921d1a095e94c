package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.ServerComponentAccessor;
import com.sap.jms.server.context.DestinationContext;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the session container and its contexts, over TCP through the dispatcher. */
public class SessionRulesTest {

  static Host host;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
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
      long con = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "TopicConnectionFactory",
          "Administrator", "admin", null))).getConnectionID();
      int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(con, false, (byte) 1))).getSessionID();
      int topic = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(con, "sapDemoTopic", (byte) 1, false))).getDestinationID();
      client.ok(new ConsumerCreateRequest(con, s, "sapDemoTopic", (byte) 1, "", true, "rulesNoLocal", 1 << 20));
      DestinationContext d = ((JMSServerContainer) ServerComponentAccessor.container).getJMSServerInstance("default")
          .getRegistryService().getDestinationContext(topic);
      assertNotNull(d.getDurableSubscribers(con));
      client.ok(new ConnectionCloseRequest(con));
      for (int i = 0; i < 20 && d.getDurableSubscribers(con) != null; i++) {
        Thread.sleep(100);
      }
      assertNull(d.getDurableSubscribers(con));
    } finally {
      client.close();
    }
  }
}
