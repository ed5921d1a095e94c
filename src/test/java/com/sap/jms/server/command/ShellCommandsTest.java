/*
 * Exercises the jms shell commands end to end against one host started for the whole class on a
 * free port. run sends a command line to a node's shell, requires the shell to report success, and
 * returns what it printed, which the tests then match. Several tests open a BrokerClient and send
 * protocol requests to create connections, sessions, consumers, producers and messages, so the
 * listings and the dead-message export and import have live state to show. Because the host is
 * shared, state such as messages in sapDemoQueue2 or a stopped instance carries across tests;
 * stopAndStartInstance starts the instance again after stopping it.
 */
package com.sap.jms.server.command;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.BrokerClient;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shell commands of the server node (101) and the dispatcher node (100), as typed. */
public class ShellCommandsTest {

  /**
   * Shared by all tests and stopped once in stop.
   */
  static Host host;
  static int port;
  static File dir;

  @BeforeClass
  public static void start() throws Exception {
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 1);
    // Export and import files are written to and read from this directory, taken from the
    // jms.data.dir system property.
    dir = new File(System.getProperty("jms.data.dir"));
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  static String run(int node, String line) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // execute returns true even for unknown options and missing instances; those errors appear
    // only in the printed text.
    assertTrue(host.getNode(node).getShell().execute(line, null, out));
    return out.toString();
  }

  @Test
  public void listOptionsAndErrors() {
    String all = run(101, "jms list");
    // The trailing spaces make each title match a section heading, not a word elsewhere in the
    // output.
    for (String title : new String[] {"InstanceID:", "destinations ", "connections ", "sessions ", "producers ",
        "consumers ", "browsers ", "durable subscriptions ", "destinations with dead messages"}) {
      assertTrue(title, all.contains(title));
    }
    assertTrue(run(101, "jms list sessions default").contains("JMS Server Instance default"));
    String configuration = run(101, "jms list configuration");
    // The configuration option prints counts only, with none of the "List of" tables.
    assertTrue(configuration.contains("Number of Queues:") && !configuration.contains("List of"));
    assertEquals("Instance with name nosuch could not be found.", run(101, "jms list consumers nosuch").trim());
    // Argument errors are reported as the first line of output, checked with startsWith.
    assertTrue(run(101, "jms list bogus default").startsWith("Unknown option: bogus"));
    assertTrue(run(101, "jms list a b c").startsWith("Incorrect number of arguments"));
    // An unknown subcommand prints the usage text, which includes the export syntax.
    assertTrue(run(101, "jms nothing").contains("JMS EXPORT -d -f <filename>"));
    String help = run(100, "jms list -h");
    assertTrue(help, help.contains("Usage: JMS LIST") && !help.contains("List of"));
    // Without -h, a plain list on node 100 prints the connection tables.
    assertTrue(run(100, "jms list").contains("List of"));
  }

  @Test
  public void stopAndStartInstance() {
    assertTrue(run(101, "jms stop default").contains("Stopping JMS Server Instance \"default\"...done"));
    // While stopped, the instance cannot be found, so destination listings fail.
    assertTrue(run(101, "jms list destinations default").contains("Instance with name default could not be found."));
    // With no name, start brings back the "default" instance, after which listings work again.
    assertTrue(run(101, "jms start").contains("Starting JMS Server Instance \"default\"...done"));
    assertTrue(run(101, "jms list destinations default").contains("List of"));
    // An unknown instance name is reported with message code JMS0027 followed by the name.
    assertTrue(run(101, "jms start nosuch").contains("JMS0027: nosuch"));
  }

  @Test
  public void listsWhileAClientIsConnected() throws Exception {
    BrokerClient client = new BrokerClient(port);
    long c = connect(client);
    int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 1))).getSessionID();
    // The consumer on sapDemoQueue makes that destination active, so it shows up in the listings
    // below.
    client.ok(new ConsumerCreateRequest(c, s, "sapDemoQueue", (byte) 0, "", false, "", 1 << 20));
    // All three listings are taken before close, while the client's connection and consumer still
    // exist.
    String destinations = run(101, "jms list destinations default");
    String consumers = run(101, "jms list consumers");
    String connections = run(100, "jms list");
    close(client, c);
    // the active destinations: those a client uses, not all the configured ones
    assertTrue(destinations, destinations.matches("(?s).*List of 1 destinations.*\\n  1 +sapDemoQueue +\\d+ +Queue.*"));
    assertTrue(consumers, consumers.matches("(?s).*List of 1 consumers.*\\n  1 +\\d+ +" + s + " .*sapDemoQueue.*"));
    // The connection row must show a numeric ID, node 101, server_101 and the state running.
    assertTrue(connections, connections.matches("(?s).*List of 1 JMS client connections.*\\n\\d+ +101 +server_101 +running.*"));
  }

  @Test
  public void exportAndImportDeadMessage() throws Exception {
    // a message recovered until its delivery attempts (the queue's limit, 5) run out is dead
    BrokerClient client = new BrokerClient(port);
    long c = connect(client);
    int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 2))).getSessionID();
    // The queue's ID q is used as the message destination and is expected in the dead-message row.
    int q = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(c, "sapDemoQueue2", (byte) 0, false))).getDestinationID();
    client.ok(new ProducerCreateRequest(s, "sapDemoQueue2", (byte) 0));
    long consumer = consume(client, c, s);
    MessageRequest m = new MessageRequest((byte) 2, 0, c, s);
    m.setJMSDestinationID(q);
    m.setJMSPriority(4);
    m.setJMSDeliveryMode(2);
    m.setJMSMessageIDAsBytes(new byte[] {9, 8, 7, 6, 5, 4, 3, 2});
    HashMapObjectObject properties = new HashMapObjectObject();
    properties.put("color", "red");
    properties.put("size", new Integer(3));
    m.setMessageProperties(properties);
    m.setMessageBody("dead <body>");
    client.ok(m);
    // Each delivered copy is recovered with a count of 1 for the consumer between a session stop
    // and start, so it is redelivered; the loop ends once receive returns null within 1000 ms.
    while (client.receive(1000) != null) {
      client.ok(new SessionStopRequest(c, s));
      client.ok(new SessionRecoverRequest(c, s, new long[] {consumer}, new int[] {1}));
      client.ok(new SessionStartRequest(c, s));
    }
    close(client, c);
    // The dead-message row shows the queue name, its ID q, the type Queue and a count of 1.
    assertTrue(run(101, "jms list deadmsgs default").matches("(?s).*\\n  1 +sapDemoQueue2 +" + q + " +Queue +1 .*"));

    File xml = new File(dir, "dead.xml");
    // A successful export prints nothing.
    assertEquals("", run(101, "jms export -d -f " + xml.getPath()));
    String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
    // The exported XML keeps the message properties and marks the message as dead.
    assertTrue(text, text.contains("<property-value>red</property-value>") && text.contains("<dead>true</dead>"));
    assertTrue(run(101, "jms import -f " + xml.getPath()).contains("Import finished: 1 messages imported"));
    // Importing moves the message out of the dead list, leaving no destinations with dead
    // messages.
    assertTrue(run(101, "jms list deadmsgs default").contains("List of 0 destinations with dead messages"));

    // back in the queue, deliverable, with its properties and body
    client = new BrokerClient(port);
    c = connect(client);
    consume(client, c, ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 1))).getSessionID());
    // The message must reach a fresh consumer on a new connection with its body and typed
    // properties intact.
    MessageRequest got = (MessageRequest) client.receive(5000);
    close(client, c);
    assertEquals("dead <body>", got.getMessageBody());
    assertEquals("red", got.getMessageProperties().get("color"));
    assertEquals(new Integer(3), got.getMessageProperties().get("size"));
  }

  /** An import into a queue that a client produces to leaves the client's producer working. */
  @Test
  public void importBesideAClientsProducer() throws Exception {
    BrokerClient client = new BrokerClient(port);
    long c = connect(client);
    int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 1))).getSessionID();
    int q = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(c, "sapDemoQueue2", (byte) 0, false))).getDestinationID();
    client.ok(new ProducerCreateRequest(s, "sapDemoQueue2", (byte) 0));
    File xml = new File(dir, "beside.xml");
    // A hand-written import file with one text message addressed to q by destination ID, with no
    // properties.
    Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE message-list SYSTEM \"jms-messages.dtd\">\n<message-list>"
        + "<message type=\"text\"><header><jms-destination><destination type=\"queue\"><destination-id>" + q
        + "</destination-id></destination></jms-destination><jms-delivery-mode>1</jms-delivery-mode><jms-priority>4</jms-priority>"
        + "<jms-redelivered>false</jms-redelivered></header><body>imported</body></message></message-list>").getBytes("UTF-8"));
    assertTrue(run(101, "jms import -f " + xml.getPath()).contains("Import finished: 1 messages imported"));
    MessageRequest m = new MessageRequest((byte) 2, 0, c, s);
    m.setJMSDestinationID(q);
    m.setJMSPriority(4);
    m.setJMSDeliveryMode(1);
    m.setJMSMessageIDAsBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    m.setMessageBody("sent");
    client.ok(m);
    // The consumer is created after both messages are queued, so the imported message is delivered
    // before the one the producer sent.
    long consumer = consume(client, c, s);
    assertEquals("imported", ((MessageRequest) client.receive(5000)).getMessageBody());
    assertEquals("sent", ((MessageRequest) client.receive(5000)).getMessageBody());
    // Both received messages are acknowledged, with a count of 2 for the consumer, before the
    // connection closes.
    client.ok(new MessageAcknowledgeRequest(c, s, new long[] {consumer}, new int[] {2}));
    close(client, c);
  }

  /**
   * Always subscribes to sapDemoQueue2 and then starts the connection so delivery begins; returns
   * the consumer ID that recover and acknowledge requests need.
   */
  static long consume(BrokerClient client, long c, int s) throws Exception {
    long consumer = ((ConsumerCreateResponse) client.ok(new ConsumerCreateRequest(c, s, "sapDemoQueue2", (byte) 0, "", false,
        "", 1 << 20))).getConsumerID();
    client.ok(new ConnectionStartRequest(c));
    return consumer;
  }

  @Test
  public void importErrors() throws Exception {
    File xml = new File(dir, "bad.xml");
    // The first %s is the destination ID and the second is extra header content inserted before
    // the closing header tag.
    String message = "<?xml version=\"1.0\"?>\n<!DOCTYPE message-list SYSTEM \"jms-messages.dtd\">\n<message-list>"
        + "<message type=\"text\"><header><jms-destination><destination type=\"queue\"><destination-id>%s</destination-id>"
        + "</destination></jms-destination><jms-delivery-mode>1</jms-delivery-mode><jms-priority>4</jms-priority>"
        + "<jms-redelivered>false</jms-redelivered>%s</header><body>x</body></message></message-list>";
    // No destination with ID 9999 is expected to exist, so import fails on the first message and
    // reports zero imported, along with code JMS0052 and the ID.
    Files.write(xml.toPath(), String.format(message, "9999", "").getBytes("UTF-8"));
    String unknown = run(101, "jms import -f " + xml.getPath());
    assertTrue(unknown, unknown.contains("Error processing message 1. The first 0 messages have been imported successfully"));
    assertTrue(unknown, unknown.contains("JMS0052: 9999"));
    // validated against the DTD: an element it does not declare
    Files.write(xml.toPath(), String.format(message, "1", "<jms-color>red</jms-color>").getBytes("UTF-8"));
    String invalid = run(101, "jms import -f " + xml.getPath());
    // The output names the parser exception and the element it rejected.
    assertTrue(invalid, invalid.contains("SAXParseException") && invalid.contains("jms-color"));
  }

  /**
   * Opens a connection to the "default" instance through QueueConnectionFactory with fixed
   * credentials and returns the connection ID used by later requests.
   */
  static long connect(BrokerClient client) throws Exception {
    return ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
        "Administrator", "admin", null))).getConnectionID();
  }

  /**
   * The connection is closed on the broker first, then the client itself is closed.
   */
  static void close(BrokerClient client, long connection) throws Exception {
    client.ok(new ConnectionCloseRequest(connection));
    client.close();
  }
}
