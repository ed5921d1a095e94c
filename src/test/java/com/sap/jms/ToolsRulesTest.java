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

  /** An object message whose body is an array is imported and delivered with that body. */
  @Test
  public void importedObjectMessageKeepsAnArrayBody() throws Exception {
    BrokerClient client = new BrokerClient(port);
    long c = ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest("default", "QueueConnectionFactory",
        "Administrator", "admin", null))).getConnectionID();
    int s = ((SessionCreateResponse) client.ok(new SessionCreateRequest(c, false, (byte) 1))).getSessionID();
    int q = ((DestinationCreateResponse) client.ok(new DestinationCreateRequest(c, "toolsQueue", (byte) 0, false))).getDestinationID();

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(body);
    out.writeObject(new String[] {"a", "b"});
    out.close();
    File xml = new File(dir, "object.xml");
    Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE message-list SYSTEM \"jms-messages.dtd\">\n<message-list>"
        + "<message type=\"object\"><header><jms-destination><destination type=\"queue\"><destination-id>" + q
        + "</destination-id></destination></jms-destination><jms-delivery-mode>1</jms-delivery-mode>"
        + "<jms-priority>4</jms-priority><jms-redelivered>false</jms-redelivered>"
        + "<jms-message-id>ID:0102030405060708</jms-message-id></header><body>" + XMLWriter.bytesToHexString(body.toByteArray())
        + "</body></message></message-list>").getBytes("UTF-8"));
    ByteArrayOutputStream shell = new ByteArrayOutputStream();
    assertTrue(host.getNode(101).getShell().execute("jms import -f " + xml.getPath(), null, shell));
    assertTrue(shell.toString(), shell.toString().contains("Import finished: 1 messages imported"));

    client.ok(new ConsumerCreateRequest(c, s, "toolsQueue", (byte) 0, "", false, "", 1 << 20));
    client.ok(new ConnectionStartRequest(c));
    MessageRequest got = (MessageRequest) client.receive(5000);
    client.ok(new ConnectionCloseRequest(c));
    client.close();
    assertArrayEquals(new String[] {"a", "b"}, (Object[]) got.getMessageBody());
  }
}
