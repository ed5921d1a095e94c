/*
 * Drives a broker host over TCP through its dispatcher with protocol requests. It covers temporary
 * and named destinations, topic and durable subscriptions, selectors, the store across a host
 * restart, dropped sockets, agent thread limits and a queue load-balance change. The inner Client
 * opens a started connection with one session and wraps the request helpers; each BrokerClient it
 * creates is added to clients, which closeClients closes after every test. The host is shared by
 * all tests and replaced by the restart test, so stop closes whichever host is current. Server
 * state is also read through shell listings, the management interface and live thread stacks.
 */
package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.boot.Launcher;
import com.sap.engine.frame.Host;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.gui.JMSManagementInterface;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.server.destinationcontainer.AgentThreadSystem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.management.MBeanServerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7, jobs 6-10 over TCP through the dispatcher: destinations, topics and durable
 * subscriptions, selectors, the store across a restart, and a client that drops its socket.
 */
public class TopicAndStoreJobsTest {

  static Host host;
  static int port;
  /**
   * Counts sends across every test in the class. Only its low 16 bits go into message ids, so the
   * ids would repeat after 65536 sends.
   */
  static int nextId;

  /**
   * JUnit makes a new instance for each test, so this list holds only the current test's clients.
   */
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
    // This also closes clients whose socket the test already closed itself, as the restart and
    // dropped-client tests do.
    for (BrokerClient c : clients) {
      c.close();
    }
  }

  /** A started connection with one auto-acknowledge session. */
  class Client {
    final BrokerClient c;
    final long con;
    final int ses;

    Client() throws Exception {
      this("default");
    }

    Client(String instance) throws Exception {
      // The client is registered before any request is sent, so it is still closed after the test
      // if connection setup fails.
      c = new BrokerClient(port);
      clients.add(c);
      con = ((ConnectionCreateResponse) c.ok(new ConnectionCreateRequest(instance, "TopicConnectionFactory",
          "Administrator", "admin", null))).getConnectionID();
      // The connection is started before the session is made, so consumers created later get
      // pushed messages without a further start.
      c.ok(new ConnectionStartRequest(con));
      ses = ((SessionCreateResponse) c.ok(new SessionCreateRequest(con, false, (byte) 1))).getSessionID();
    }

    int destination(String name, int type) throws Exception {
      // The false flag asks for a named destination. The temporary-destination test passes true
      // with a null name to get a temporary one.
      return ((DestinationCreateResponse) c.ok(new DestinationCreateRequest(con, name, (byte) type, false))).getDestinationID();
    }

    ConsumerCreateRequest consumerRequest(String dest, int type, String selector, String subscription) throws Exception {
      // An empty subscription string gives a plain consumer. A name, as in jobs 7, 9 and 10, opens
      // the durable subscription of that name.
      return new ConsumerCreateRequest(con, ses, dest, (byte) type, selector, false, subscription, 1 << 20);
    }

    ConsumerCreateResponse consumer(String dest, int type, String selector, String subscription) throws Exception {
      return (ConsumerCreateResponse) c.ok(consumerRequest(dest, type, selector, subscription));
    }

    void close(ConsumerCreateResponse consumer, int consumed) throws Exception {
      c.ok(new ConsumerCloseRequest(con, ses, consumer.getConsumerID(), consumed));
    }

    /** A producer on the destination, then the message: mode 2 persistent, 1 not. */
    int send(String dest, int type, String text, int mode, long expiration, String color) throws Exception {
      // A producer is created for every send. Named destinations resolve to the same id each time,
      // so repeated sends reuse one destination.
      c.ok(new ProducerCreateRequest(ses, dest, (byte) type));
      int id = destination(dest, type);
      MessageRequest m = new MessageRequest((byte) 2, 0, con, ses);
      m.setJMSDestinationID(id);
      m.setDestinationTopic(type == 1);
      m.setJMSDeliveryMode(mode);
      m.setJMSPriority(4);
      m.setJMSExpiration(expiration);
      m.setJMSTimestamp(System.currentTimeMillis());
      // For example, the first send makes nextId 1, so the id ends in bytes 0 and 1. The 300th
      // send ends in 1 and 44, since 300 = 256 + 44.
      m.setJMSMessageIDAsBytes(new byte[] {9, 8, 7, 6, 5, 4, (byte) (++nextId >> 8), (byte) nextId});
      // With no color, the message carries no color property at all, which is what the IS NULL
      // branch of the job 8 selector matches.
      if (color != null) {
        HashMapObjectObject properties = new HashMapObjectObject();
        properties.put("color", color);
        m.setMessageProperties(properties);
      }
      m.setMessageBody(text);
      c.ok(m);
      return id;
    }

    int send(String dest, int type, String text) throws Exception {
      // Defaults to a persistent message (mode 2) with expiration 0 and no color property.
      return send(dest, type, text, 2, 0, null);
    }

    /** The next pushed message, or null if none comes within the time. */
    MessageRequest next(long millis) throws Exception {
      return (MessageRequest) c.receive(millis);
    }

    String text(long millis) throws Exception {
      MessageRequest m = next(millis);
      // The body is cast to String, so this helper suits only text sent through send.
      return m == null ? null : (String) m.getMessageBody();
    }

    JMSException error(Packet request) throws Exception {
      // Unlike ok, call returns whatever reply comes, so an error reply can be inspected instead
      // of failing a cast.
      Packet reply = c.call(request);
      assertTrue("expected an error, got " + reply, reply instanceof ServerExceptionResponse);
      return ((ServerExceptionResponse) reply).getException();
    }
  }

  /** Whether the shell command's listing has a row that starts as given. */
  static boolean listed(int node, String command, String row) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(host.getNode(node).getShell().execute(command, System.in, out));
    // With (?m), ^ matches at every line start; row is itself a regex. For example, the row
    // "\d+\s+7\s+100" matches a line such as "  3   7   100 ...".
    return Pattern.compile("(?m)^\\s*" + row + "\\s").matcher(out.toString()).find();
  }

  static JMSManagementInterface runtime() {
    return (JMSManagementInterface) host.getNodes()[1].getManagementInterface();
  }

  /** The threads running an agent thread system's dispatcher loop. */
  static int agentDispatchers() {
    int count = 0;
    // Each thread is counted at most once, because the break leaves its stack as soon as a run
    // frame of AgentThreadSystem is found.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals(AgentThreadSystem.class.getName()) && frame.getMethodName().equals("run")) {
          count++;
          break;
        }
      }
    }
    return count;
  }

  /** Job 6: temporary and named destinations through the destination requests. */
  @Test
  public void temporaryAndNamedDestinations() throws Exception {
    Client a = new Client();
    Client b = new Client();
    // A null name with the temporary flag gives a destination whose server-chosen name is read
    // back and resolved from the other connection.
    DestinationCreateResponse temp = (DestinationCreateResponse) a.c.ok(new DestinationCreateRequest(a.con, null, (byte) 0, true));
    String name = temp.getDestinationName();
    assertEquals(name, ((DestinationNameResponse) b.c.ok(new DestinationNameRequest(temp.getDestinationID()))).getDestinationName());
    // Connection b may neither consume from nor delete a's temporary destination; the test pins
    // the exact error codes.
    assertEquals("JMS0048", b.error(b.consumerRequest(name, 0, "", "")).getErrorCode());
    assertEquals("JMS0049", b.error(new DestinationDeleteRequest(b.con, temp.getDestinationID())).getErrorCode());

    ConsumerCreateResponse consumer = a.consumer(name, 0, "", "");
    a.send(name, 0, "to temp");
    assertEquals("to temp", a.text(5000));
    // Even the owner cannot delete it while its own consumer is open. Once that consumer is
    // closed, the delete succeeds and the name no longer resolves.
    assertEquals("JMS0050", a.error(new DestinationDeleteRequest(a.con, temp.getDestinationID())).getErrorCode());
    a.close(consumer, 1);
    assertTrue(a.c.ok(new DestinationDeleteRequest(a.con, temp.getDestinationID())) instanceof DestinationDeleteResponse);
    assertTrue(a.error(a.consumerRequest(name, 0, "", "")) instanceof InvalidDestinationException);

    int named = a.destination("jobSixQueue", 0);
    // The same name and type give the same id on any connection, but the same name asked for as a
    // topic is rejected.
    assertEquals(named, b.destination("jobSixQueue", 0));
    assertEquals("JMS0022", b.error(new DestinationCreateRequest(b.con, "jobSixQueue", (byte) 1, false)).getErrorCode());
    assertEquals("jobSixQueue", ((DestinationNameResponse) b.c.ok(new DestinationNameRequest(named))).getDestinationName());
    // 999999 is an id no destination in these tests gets.
    assertTrue(b.error(new DestinationNameRequest(999999)) instanceof InvalidDestinationException);
  }

  /** Job 7: two subscribers get a publication; a durable subscription keeps and is removed. */
  @Test
  public void topicSubscribersAndDurableSubscription() throws Exception {
    Client a = new Client();
    Client b = new Client();
    a.consumer("sapDemoTopic", 1, "", "");
    b.consumer("sapDemoTopic", 1, "", "");
    // The publisher's own subscriber b also receives its publication.
    b.send("sapDemoTopic", 1, "to all");
    assertEquals("to all", a.text(5000));
    assertEquals("to all", b.text(5000));

    ConsumerCreateResponse durable = a.consumer("sapDemoTopic2", 1, "", "jobSeven");
    assertEquals("JMS0045", b.error(b.consumerRequest("sapDemoTopic2", 1, "", "jobSeven")).getErrorCode());
    // its consumer is still open
    assertEquals("JMS0047", a.error(new SubscriptionRemoveRequest(a.con, "jobSeven")).getErrorCode());
    // Closing with 0 consumed keeps the subscription, so a publication made while no consumer is
    // open waits for the next consumer of that name, even one on connection b.
    a.close(durable, 0);
    b.send("sapDemoTopic2", 1, "kept");
    durable = b.consumer("sapDemoTopic2", 1, "", "jobSeven");
    assertEquals("kept", b.text(5000));
    b.close(durable, 1);
    assertTrue(a.c.ok(new SubscriptionRemoveRequest(a.con, "jobSeven")) instanceof SubscriptionRemoveResponse);
    // Once the subscription is removed, a second remove fails. A new subscription of the same name
    // starts empty, so the message published after removal is not delivered within 500 ms.
    assertTrue(a.error(new SubscriptionRemoveRequest(a.con, "jobSeven")) instanceof InvalidDestinationException);
    b.send("sapDemoTopic2", 1, "after removal");
    b.consumer("sapDemoTopic2", 1, "", "jobSeven");
    assertNull(b.text(500));
  }

  /** Job 8: selectors on a queue and a topic; a bad selector is rejected. */
  @Test
  public void messageSelectors() throws Exception {
    Client a = new Client();
    a.destination("jobEightQueue", 0);
    // Trace: blue fails both branches, red matches the first, and plain has no color and matches
    // IS NULL. Consumer a gets red, then plain, in send order, and blue stays on the queue until
    // b's unfiltered consumer takes it.
    a.consumer("jobEightQueue", 0, "color = 'red' OR color IS NULL", "");
    a.send("jobEightQueue", 0, "blue", 1, 0, "blue");
    a.send("jobEightQueue", 0, "red", 1, 0, "red");
    a.send("jobEightQueue", 0, "plain", 1, 0, null);
    assertEquals("red", a.text(5000));
    assertEquals("plain", a.text(5000));
    assertNull(a.text(300));
    Client b = new Client();
    b.consumer("jobEightQueue", 0, "", "");
    assertEquals("blue", b.text(5000));

    // On the topic, red is excluded by the selector, so green is the only message b receives.
    b.consumer("sapDemoTopic2", 1, "color <> 'red'", "");
    b.send("sapDemoTopic2", 1, "red", 1, 0, "red");
    b.send("sapDemoTopic2", 1, "green", 1, 0, "green");
    assertEquals("green", b.text(5000));
    assertNull(b.text(300));

    // Malformed selectors are rejected when the consumer is created, on a queue and on a topic
    // alike.
    assertTrue(a.error(a.consumerRequest("jobEightQueue", 0, "color = = 'red'", "")) instanceof InvalidSelectorException);
    assertTrue(a.error(a.consumerRequest("sapDemoTopic2", 1, "color >", "")) instanceof InvalidSelectorException);
  }

  /**
   * Job 9: the program ends and starts again, as a new host on the same data folder; the clean-up
   * runs every 100 ms meanwhile and drops messages as soon as they expire.
   */
  @Test
  public void storeSurvivesRestartAndExpiredMessagesAreCleanedUp() throws Exception {
    Client a = new Client();
    a.destination("jobNineQueue", 0);
    a.send("jobNineQueue", 0, "persistent");
    // Its expiration lies one second in the past, so the clean-up after the restart must drop it.
    a.send("jobNineQueue", 0, "expired", 2, System.currentTimeMillis() - 1000, null);
    a.send("jobNineQueue", 0, "non-persistent", 1, 0, null);
    a.destination("jobNineTopic", 1);
    // Creates the durable subscription and closes it at once, so the publication that follows is
    // stored for it.
    a.close(a.consumer("jobNineTopic", 1, "", "jobNine"), 0);
    a.send("jobNineTopic", 1, "durable");
    a.consumer("sapDemoQueue2", 0, "", "");
    a.send("sapDemoQueue2", 0, "delivered, not acknowledged");
    assertEquals("delivered, not acknowledged", a.text(5000));
    // Only the socket is closed, with no close request, so after the restart that message comes
    // again, flagged as redelivered.
    a.c.close();

    host.awaitEvents();
    host.stop();
    // the administrator's change while the program is down
    JMSServerInstanceMBean instance = ConfigurationRepositoryFactory.getJMSServiceInfo(
        host.getNodes()[1].getCoreContext().getConfigurationHandlerFactory(), new Properties(), MBeanServerFactory.newMBeanServer())
        .getServerInstance("default");
    instance.setCleanUpServiceSleepInterval(100);
    instance.setMessageExpirationDelta(0);
    instance.applyChanges();
    // The static host is replaced, so the later tests and stop use the new host.
    host = Launcher.start(port, 1);

    Client b = new Client();
    // a queue in use makes the clean-up sweep the queues
    b.consumer("sapDemoQueue2", 0, "", "");
    MessageRequest redelivered = b.next(5000);
    assertEquals("delivered, not acknowledged", redelivered.getMessageBody());
    assertTrue(redelivered.getJMSRedelivered());
    // Leaves 400 ms, several 100 ms sweeps, for the expired message to be dropped before its queue
    // gets a consumer.
    Thread.sleep(400);
    b.consumer("jobNineQueue", 0, "", "");
    assertEquals("persistent", b.text(5000));
    b.consumer("jobNineTopic", 1, "", "jobNine");
    assertEquals("durable", b.text(5000));
    // The queue consumer is still open, so neither the expired message nor the non-persistent one
    // may arrive; only the persistent and durable messages survive the restart.
    assertNull(b.text(300));
  }

  /** Job 10: a dropped socket aborts the connection on the server, which frees what it held. */
  @Test
  public void droppedClientIsAborted() throws Exception {
    Client a = new Client();
    // the low half of the connection id is the dispatcher's client connection id
    String server = "\\d+\\s+" + (int) a.con + "\\s+100";
    String dispatcher = (int) a.con + "\\s+101";
    a.consumer("sapDemoTopic", 1, "", "jobTen");
    a.destination("jobTenQueue", 0);
    a.consumer("jobTenQueue", 0, "", "");
    a.send("jobTenQueue", 0, "unacknowledged", 1, 0, null);
    assertEquals("unacknowledged", a.text(5000));
    // A temporary topic held by this connection, which must be gone after the abort.
    DestinationCreateResponse temp = (DestinationCreateResponse) a.c.ok(new DestinationCreateRequest(a.con, null, (byte) 1, true));
    assertTrue(listed(101, "jms list connections default", server));
    assertTrue(listed(100, "jms list", dispatcher));

    a.c.close();
    // Polls for up to 5 seconds until both listings lose the connection's rows, then asserts they
    // are gone.
    long end = System.currentTimeMillis() + 5000;
    while ((listed(101, "jms list connections default", server) || listed(100, "jms list", dispatcher))
        && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertFalse(listed(101, "jms list connections default", server));
    assertFalse(listed(100, "jms list", dispatcher));

    Client b = new Client();
    // Opening jobTen again succeeds only if the abort released the aborted connection's consumer
    // on it.
    b.consumer("sapDemoTopic", 1, "", "jobTen");
    b.consumer("jobTenQueue", 0, "", "");
    // The non-persistent message the aborted connection had received comes back to b, flagged as
    // redelivered.
    MessageRequest m = b.next(5000);
    assertEquals("unacknowledged", m.getMessageBody());
    assertTrue(m.getJMSRedelivered());
    assertTrue(b.error(b.consumerRequest(temp.getDestinationName(), 1, "", "")) instanceof InvalidDestinationException);
  }

  /**
   * Job 8: the administrator changes an instance's agent thread count while a message waits at
   * the limit, and stops the instance while one waits there.
   */
  @Test
  public void agentThreadCountChangesAndInstanceStop() throws Exception {
    JMSServiceMBean service = runtime().getJMSServiceMBean();
    service.createServerInstance("jobEightLimits", true, "ds://SAP/JMS_DS", 10000000L);
    runtime().getJMSServerContainer().startJMSServerInstance("jobEightLimits");
    JMSServerInstanceMBean instance = service.getServerInstance("jobEightLimits");
    instance.setAgentsThreadCount(0);
    instance.applyChanges();
    Client a = new Client("jobEightLimits");
    a.destination("jobEightLimitQueue", 0);
    a.consumer("jobEightLimitQueue", 0, "", "");
    a.send("jobEightLimitQueue", 0, "waits", 1, 0, null);
    // With 0 agent threads the message is held, so nothing arrives within 300 ms. Raising the
    // count to 10 delivers it.
    assertNull(a.text(300));
    instance.setAgentsThreadCount(10);
    instance.applyChanges();
    assertEquals("waits", a.text(5000));

    instance.setAgentsThreadCount(0);
    instance.applyChanges();
    a.send("jobEightLimitQueue", 0, "stays", 1, 0, null);
    assertNull(a.text(300));
    // Taken before the stop, so the loop can wait for the stopped instance's dispatcher thread to
    // end.
    int dispatchers = agentDispatchers();
    runtime().getJMSServerContainer().stopJMSServerInstance("jobEightLimits");
    long end = System.currentTimeMillis() + 5000;
    while (agentDispatchers() >= dispatchers && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // Stopping the instance while a message waits must end exactly one dispatcher thread. For
    // example, 3 threads running the loop before the stop must leave 2.
    assertEquals(dispatchers - 1, agentDispatchers());
    service.removeServerInstance("jobEightLimits");
  }

  /** Job 8: a queue's load balance changed to an unknown value keeps delivering as before. */
  @Test
  public void unknownLoadBalanceChangeKeepsDelivering() throws Exception {
    Client a = new Client();
    a.destination("jobEightBalanceQueue", 0);
    a.consumer("jobEightBalanceQueue", 0, "", "");
    a.send("jobEightBalanceQueue", 0, "before", 1, 0, null);
    assertEquals("before", a.text(5000));
    assertNull(a.text(300));
    QueueMBean queue = (QueueMBean) runtime().getJMSServiceMBean().getServerInstance("default").getDestination("jobEightBalanceQueue");
    // The test's doc calls (byte) 0 an unknown load-balance value; the queue must still deliver
    // after this change is applied.
    queue.setLoadBalanceBehavior((byte) 0);
    queue.applyChanges();
    a.send("jobEightBalanceQueue", 0, "after", 1, 0, null);
    assertEquals("after", a.text(5000));
  }
}
