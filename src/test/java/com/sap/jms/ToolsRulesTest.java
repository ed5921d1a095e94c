package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.frame.Host;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Faults found in the server's tools: packets, services, shell commands and XML. */
public class ToolsRulesTest {

  static Host host;
  static int port;
  static File dir;

  @BeforeClass
  public static void start() throws Exception {
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 1);
    dir = new File(System.getProperty("jms.data.dir"));
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  /** A client's object body: its class is known to the clients, not to the server. */
  static class Parcel implements java.io.Serializable {
    String label = "fragile";
  }

  /**
   * Object messages are imported and delivered with their bodies: one whose body is an array, one
   * whose body class the server does not have, which is exported as it came.
   */
  @Test
  public void importedObjectMessagesKeepTheirBodies() throws Exception {
    BrokerClient client = new BrokerClient(port);
    long c = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
        "Administrator", "admin", null))).getConnectionID();
    int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 1))).getSessionID();
    int q = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(c, "toolsQueue", (byte) 0, false))).getDestinationID();

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(body);
    out.writeObject(new String[] {"a", "b"});
    out.close();
    ByteArrayOutputStream parcel = new ByteArrayOutputStream();
    out = new ObjectOutputStream(parcel);
    out.writeObject(new Parcel());
    out.close();
    // the same stream for a class of the same name length that only the clients have
    byte[] foreign = new String(parcel.toByteArray(), "ISO-8859-1").replace("$Parcel", "$Packet").getBytes("ISO-8859-1");
    String message = "<message type=\"object\"><header><jms-destination><destination type=\"queue\"><destination-id>" + q
        + "</destination-id></destination></jms-destination><jms-delivery-mode>1</jms-delivery-mode>"
        + "<jms-priority>4</jms-priority><jms-redelivered>false</jms-redelivered>"
        + "<jms-message-id>ID:010203040506070%s</jms-message-id></header><body>%s</body></message>";
    File xml = new File(dir, "object.xml");
    Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE message-list SYSTEM \"jms-messages.dtd\">\n<message-list>"
        + String.format(message, "8", XMLWriter.bytesToHexString(body.toByteArray()))
        + String.format(message, "9", XMLWriter.bytesToHexString(foreign)) + "</message-list>").getBytes("UTF-8"));
    ByteArrayOutputStream shell = new ByteArrayOutputStream();
    assertTrue(host.getNode(101).getShell().execute("jms import -f " + xml.getPath(), null, shell));
    assertTrue(shell.toString(), shell.toString().contains("Import finished: 2 messages imported"));

    client.ok(new ConsumerCreateRequest(c, s, "toolsQueue", (byte) 0, "", false, "", 1 << 20));
    client.ok(new ConnectionStartRequest(c));
    MessageRequest got = (MessageRequest) client.receive(5000);
    MessageRequest gotForeign = (MessageRequest) client.receive(5000);
    client.ok(new ConnectionCloseRequest(c));
    client.close();
    assertArrayEquals(new String[] {"a", "b"}, (Object[]) got.getMessageBody());
    int start = gotForeign.getOffset() + gotForeign.getMessageBodyOffset();
    assertArrayEquals(foreign, Arrays.copyOfRange(gotForeign.getBuffer(), start, start + foreign.length));
    // and exported again as the same bytes
    ByteArrayOutputStream exported = new ByteArrayOutputStream();
    XMLWriter.generateMessageXML(new MessageRequest[] {gotForeign}, exported);
    assertTrue(exported.toString("UTF-8").contains("<body>" + XMLWriter.bytesToHexString(foreign) + "</body>"));
  }
}
