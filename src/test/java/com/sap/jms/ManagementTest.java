/*
 * Drives the broker's management paths on one host with one dispatcher and one server node. It
 * covers the runtime panel's instance and destination lists and its stop and start buttons, the
 * configuration MBeans that create and remove instances, destinations and factories at runtime,
 * property changes pushed to running services, P4 stub and skeleton calls, and user checks against
 * the host's security tables. The host is started once for the class, so every test shares it.
 * Tests create their own instances and remove them again, and the property test puts the
 * dispatcher back on the original port, so later tests still find default, its demo destinations
 * and the port. securityAnswersFromTheHostTables stops the host and starts both service frames
 * again on the same nodes.
 */
package com.sap.jms;

import static org.junit.Assert.*;

import com.sap.engine.boot.Launcher;
import com.sap.engine.frame.Host;
import com.sap.engine.frame.HostNode;
import com.sap.engine.interfaces.security.HostSecurityContext;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.configuration.JMSRemoteSecurityInterface_Stub;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.dispatcher.JMSDispatcherFrame;
import com.sap.jms.gui.JMSManagementInterface;
import com.sap.jms.gui.JMSRuntimeConstants;
import com.sap.jms.gui.JMSRuntimeLogical;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.*;
import com.sap.jms.server.JMSServerContainerp4_Skel;
import com.sap.jms.server.JMSServerFrame;
import com.sap.jms.server.RemoteServerContainer;
import com.sap.jms.server.RemoteServerContainer_Stub;

import java.awt.Component;
import java.awt.Container;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The management jobs: runtime panel, configuration MBeans, changed properties, P4 calls, security. */
public class ManagementTest {

  static Host host;
  static int port;
  static HostNode server;

  @BeforeClass
  public static void start() throws Exception {
    port = BrokerClient.freePort();
    host = BrokerClient.startHost(port, 1);
    // Node 0 is the dispatcher and node 1 the only server; server keeps node 1 for the helpers
    // below.
    server = host.getNodes()[1];
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  /**
   * Reports whether something listens on the port. A socket that connects is closed at once, and
   * any failure to connect counts as no listener.
   */
  static boolean accepts(int port) {
    try {
      new Socket("127.0.0.1", port).close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static JMSManagementInterface runtime() {
    // Every management job starts from the server node's management interface, cast to the
    // broker's own interface type.
    return (JMSManagementInterface) server.getManagementInterface();
  }

  /**
   * Only NameNotFoundException means unbound; any other naming failure propagates and fails the
   * test.
   */
  static boolean bound(String name) throws Exception {
    try {
      new InitialContext().lookup(name);
      return true;
    } catch (NameNotFoundException e) {
      return false;
    }
  }

  static Properties properties(String key, String value) {
    Properties properties = new Properties();
    properties.setProperty(key, value);
    return properties;
  }

  /**
   * Passes only if ok throws a JMSException of the expected class. A JMSException of another class
   * fails the assertion with its text, and an accepted request fails with the request shown.
   * Exceptions that are not JMSExceptions propagate.
   */
  static void refused(BrokerClient client, Packet request, Class expected) throws Exception {
    try {
      client.ok(request);
    } catch (JMSException e) {
      assertTrue(e.toString(), expected.isInstance(e));
      return;
    }
    fail("accepted: " + request);
  }

  static long connect(BrokerClient client, String instance, String user, String password) throws Exception {
    return ((ConnectionCreateResponse) client.ok(new ConnectionCreateRequest(instance, "QueueConnectionFactory", user, password, null))).getConnectionID();
  }

  static int session(BrokerClient client, long connection) throws Exception {
    return ((SessionCreateResponse) client.ok(new SessionCreateRequest(connection, false, (byte) 1))).getSessionID();
  }

  /** The components of the type below the container, in the order they are laid out. */
  static void find(Container container, Class type, ArrayList found) {
    // Walks depth-first in getComponents order. A matching component is added but not searched
    // further, so the children of a matching container are not collected.
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i])) {
        found.add(children[i]);
      } else if (children[i] instanceof Container) {
        find((Container) children[i], type, found);
      }
    }
  }

  static String shown(JList list, int index) {
    // Reads the text the list really shows by asking its renderer for the cell component, and
    // casts that component to JLabel.
    return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false)).getText();
  }

  @Test
  public void runtimePanelShowsTheInstancesAndTheirDestinations() throws Exception {
    JMSRuntimeLogical panel = new JMSRuntimeLogical();
    // setEnvironment accepts only one tool name; any other name must throw a RuntimeException.
    try {
      panel.setEnvironment("OtherTool", null);
      fail();
    } catch (RuntimeException refused) {
    }
    panel.setEnvironment("SAPJ2EEEngineVisualAdministrator", null);
    panel.show(runtime());
    ArrayList lists = new ArrayList();
    find(panel, JList.class, lists);
    // The first list found is the instance list and the second the destination list, following the
    // layout order that find walks.
    JList instances = (JList) lists.get(0);
    JList destinations = (JList) lists.get(1);
    assertEquals(1, instances.getModel().getSize());
    assertEquals("default", shown(instances, 0));
    ArrayList names = new ArrayList();
    for (int i = 0; i < destinations.getModel().getSize(); i++) {
      names.add(shown(destinations, i));
    }
    // The destination list must hold exactly default's four demo destinations, in this order.
    assertEquals(Arrays.asList(new String[] {"sapDemoQueue", "sapDemoQueue2", "sapDemoTopic", "sapDemoTopic2"}), names);
    panel.freeResources();
    // freeResources empties the instance list model.
    assertEquals(0, instances.getModel().getSize());
  }

  static void click(Container container, String text) {
    ArrayList buttons = new ArrayList();
    find(container, JButton.class, buttons);
    for (int i = 0; i < buttons.size(); i++) {
      // Every button with the text is clicked, not just the first.
      if (text.equals(((JButton) buttons.get(i)).getText())) {
        ((JButton) buttons.get(i)).doClick();
      }
    }
  }

  @Test
  public void runtimePanelStopsAndStartsTheSelectedInstance() throws Exception {
    final ArrayList messages = new ArrayList();
    JMSRuntimeLogical panel = new JMSRuntimeLogical() {
      // Messages the panel would show are recorded instead, so the test can check what each action
      // reported.
      protected void showMessage(String message, int type) {
        messages.add(message);
      }
    };
    // The extra instance exists before show reads the lists, so it takes index 1 in the instance
    // list.
    runtime().getJMSServiceMBean().createServerInstance("panelGone", true, "ds://SAP/JMS_DS", 10000000L);
    panel.show(runtime());
    // STOP acts on the instance the panel starts with selected, default here, and takes it out of
    // the container until START brings it back.
    click(panel, JMSRuntimeConstants.STOP);
    assertNull(runtime().getJMSServerContainer().getJMSServerInstance("default"));
    click(panel, JMSRuntimeConstants.START);
    assertNotNull(runtime().getJMSServerContainer().getJMSServerInstance("default"));
    // A real connection to default shows that the restarted instance serves clients again.
    BrokerClient client = new BrokerClient(port);
    connect(client, "default", "Administrator", "admin");
    client.close();
    // an instance removed since the lists were read cannot be started
    runtime().getJMSServiceMBean().removeServerInstance("panelGone");
    ArrayList lists = new ArrayList();
    find(panel, JList.class, lists);
    ((JList) lists.get(0)).setSelectedIndex(1);
    click(panel, JMSRuntimeConstants.START);
    // The first two messages record the stop and the start of default. The third comes from
    // starting the removed instance and only has to begin with the failure prefix.
    assertEquals(Arrays.asList(new String[] {"STOP: JMS server instance default", "START: JMS server instance default"}),
        messages.subList(0, 2));
    assertTrue(messages.get(2).toString(), messages.get(2).toString().startsWith("START failed: "));
  }

  @Test
  public void configurationMBeansChangeTheRunningBroker() throws Exception {
    JMSServiceMBean service = runtime().getJMSServiceMBean();
    service.createServerInstance("mgmt", true, "ds://SAP/JMS_DS", 10000000L);
    // Creating an instance binds its queue naming context at once, and removing the instance
    // unbinds it.
    assertTrue(bound("jmsqueues/mgmt"));
    service.removeServerInstance("mgmt");
    assertFalse(bound("jmsqueues/mgmt"));

    JMSServerInstanceMBean instance = service.getServerInstance("default");
    // The queue and the topic take effect through applyChanges(true); the connection factory is
    // bound without such a call.
    instance.createQueue("mgmtQueue", false).applyChanges(true);
    instance.createTopic("mgmtTopic", false).applyChanges(true);
    instance.createConnectionFactory("mgmtFactory", (byte) 3, "Administrator");
    assertTrue(new InitialContext().lookup("jmsqueues/default/mgmtQueue") instanceof javax.jms.Queue);
    assertTrue(new InitialContext().lookup("jmstopics/default/mgmtTopic") instanceof javax.jms.Topic);
    assertTrue(new InitialContext().lookup("jmsfactory/default/mgmtFactory") instanceof javax.jms.QueueConnectionFactory);

    BrokerClient client = new BrokerClient(port);
    long connection = connect(client, "default", "Administrator", "admin");
    client.ok(new ConnectionStartRequest(connection));
    int session = session(client, connection);
    // The consumer's response carries the queue's destination id, which the message uses instead
    // of a separate DestinationCreateRequest.
    ConsumerCreateResponse consumer = (ConsumerCreateResponse) client.ok(new ConsumerCreateRequest(connection, session, "mgmtQueue", (byte) 0, "", false, "", 100000));
    client.ok(new ProducerCreateRequest(session, "mgmtQueue", (byte) 0));
    MessageRequest message = new MessageRequest((byte) 2, 0, connection, session);
    message.setJMSDestinationID(consumer.getDestinationID());
    // Delivery mode 1 is non-persistent in JMS.
    message.setJMSDeliveryMode(1);
    message.setJMSTimestamp(System.currentTimeMillis());
    message.setJMSMessageIDAsBytes(new byte[] {7, 7, 7, 7, 7, 7, 7, 7});
    message.setMessageBody("through the new queue");
    client.ok(message);
    assertEquals("through the new queue", ((MessageRequest) client.receive(5000)).getMessageBody());
    // The consumer is closed before the queue it reads is removed.
    client.ok(new ConsumerCloseRequest(connection, session, consumer.getConsumerID(), 0));

    instance.removeConnectionFactory("mgmtFactory");
    instance.removeDestination("mgmtQueue");
    instance.removeDestination("mgmtTopic");
    assertFalse(bound("jmsfactory/default/mgmtFactory"));
    assertFalse(bound("jmsqueues/default/mgmtQueue"));
    assertFalse(bound("jmstopics/default/mgmtTopic"));
    // After removal the broker refuses a consumer on the old queue name with
    // InvalidDestinationException.
    refused(client, new ConsumerCreateRequest(connection, session, "mgmtQueue", (byte) 0, "", false, "", 100000), InvalidDestinationException.class);
    client.close();
  }

  @Test
  public void changedPropertiesReachTheRunningServices() throws Exception {
    HostNode dispatcher = host.getNodes()[0];
    int newPort = BrokerClient.freePort();
    // The running dispatcher takes the new TCP port: the new port accepts connections and the old
    // one stops listening.
    assertTrue(host.changeProperties(dispatcher, properties("/tcp", String.valueOf(newPort))));
    assertTrue(accepts(newPort));
    assertFalse(accepts(port));
    // A non-numeric port is refused, and afterwards nothing listens on the port set just before
    // either.
    assertFalse(host.changeProperties(dispatcher, properties("/tcp", "abc")));
    assertFalse(accepts(newPort));
    // Restores the class's port so that later tests can connect through BrokerClient.
    assertTrue(host.changeProperties(dispatcher, properties("/tcp", String.valueOf(port))));

    // The server frame answers false on every path; the container then listens to the new bean.
    assertFalse(host.changeProperties(server, properties(JMSServerInstanceMBean.PROP_MAX_TOTAL_DEST_BYTES, "999999999999")));
    JMSServiceMBean service = runtime().getJMSServiceMBean();
    service.createServerInstance("props", true, "ds://SAP/JMS_DS", 10000000L);
    assertTrue(bound("jmsqueues/props"));
    // The instance is started and then stopped again before it is removed.
    runtime().getJMSServerContainer().startJMSServerInstance("props");
    // 999999999999 is above Integer.MAX_VALUE (2147483647), so this value shows the setting is
    // kept as a long. The instance was created after the change, so it reads the changed value.
    assertEquals(999999999999L, service.getServerInstance("props").getMaxTotalDestinationBytes());
    runtime().getJMSServerContainer().stopJMSServerInstance("props");
    service.removeServerInstance("props");
  }

  @Test
  public void p4StubsReachTheContainerAndTheRemoteSecurity() throws Exception {
    RemoteServerContainer container = runtime().getJMSServerContainer();
    runtime().getJMSServiceMBean().createServerInstance("remote", true, "ds://SAP/JMS_DS", 10000000L);
    JMSServerContainerp4_Skel skeleton = new JMSServerContainerp4_Skel();
    // The skeleton forwards to the real container and the stub is connected to the skeleton. Each
    // stub call therefore takes the P4 path, and its effect is checked on the container itself.
    skeleton.setDelegate(container);
    RemoteServerContainer_Stub stub = new RemoteServerContainer_Stub();
    stub.connect(skeleton, false);
    stub.startJMSServerInstance("remote");
    assertNotNull(container.getJMSServerInstance("remote"));
    stub.stopJMSServerInstance("remote");
    assertNull(container.getJMSServerInstance("remote"));
    // A stopped instance reads as null through the stub too.
    assertNull(stub.getJMSServerInstance("remote"));
    try {
      // An unknown instance name comes back through the stub as a JMSException.
      stub.startJMSServerInstance("none");
      fail();
    } catch (JMSException notFound) {
    }
    runtime().getJMSServiceMBean().removeServerInstance("remote");

    P4RemoteObject exported = new P4RemoteObject();
    exported.setDelegate(runtime().getJMSRemoteSecurity());
    JMSRemoteSecurityInterface_Stub security = new JMSRemoteSecurityInterface_Stub();
    // The remote security object is reached the same way, through a P4RemoteObject delegate and
    // its stub.
    security.connect(exported, true);
    security.checkAuthentication("Administrator", "admin".toCharArray());
    try {
      // An empty user with no password is refused, and the refusal text must name dispatcher 100.
      security.checkAuthentication("", new char[0]);
      fail();
    } catch (RemoteException refused) {
      assertTrue(refused.getMessage(), refused.getMessage().contains("dispatcher 100"));
    }
  }

  @Test
  public void remoteSecurityAuthenticatesTheUser() throws Exception {
    JMSRemoteSecurityInterface security = runtime().getJMSRemoteSecurity();
    security.checkAuthentication("Administrator", "admin".toCharArray());
    // The pairs are a wrong password, an unknown user, and both empty. Each must throw
    // RemoteException, and fail names the user that got through.
    String[][] refused = {{"Administrator", "wrong"}, {"nosuchUser", "admin"}, {"", ""}};
    for (int i = 0; i < refused.length; i++) {
      try {
        security.checkAuthentication(refused[i][0], refused[i][1].toCharArray());
        fail(refused[i][0]);
      } catch (RemoteException expected) {
      }
    }
  }

  @Test
  public void securityAnswersFromTheHostTables() throws Exception {
    ((HostSecurityContext) server.getObjectRegistry().getServiceInterface("security")).createUser("mgmtNobody", "pw");
    BrokerClient client = new BrokerClient(port);
    refused(client, new ConnectionCreateRequest("default", "QueueConnectionFactory", "Administrator", "wrong", null), JMSSecurityException.class);
    // An empty user and password sent with a byte array are refused too.
    refused(client, new ConnectionCreateRequest("default", "QueueConnectionFactory", "", "", new byte[] {1, 2, 3}), JMSSecurityException.class);
    long guest = connect(client, "default", "Guest", "guest");
    // Guest may create a consumer on the demo queue.
    client.ok(new ConsumerCreateRequest(guest, session(client, guest), "sapDemoQueue", (byte) 0, "", false, "", 100000));
    long nobody = connect(client, "default", "mgmtNobody", "pw");
    int session = session(client, nobody);
    refused(client, new ConsumerCreateRequest(nobody, session, "sapDemoQueue", (byte) 0, "", false, "", 100000), JMSSecurityException.class);
    // mgmtNobody can connect and open a session, but creating a consumer or a producer is refused
    // with JMSSecurityException.
    refused(client, new ProducerCreateRequest(session, "sapDemoQueue", (byte) 0), JMSSecurityException.class);
    client.close();

    // An instance configured while the service is down gets its security resources when it starts.
    host.stop();
    // With the services stopped, the instance is written through the server's configuration
    // handler, using its properties and the JMX server from its registry.
    ConfigurationRepositoryFactory.getJMSServiceInfo(server.getConfigurationHandlerFactory(), server.getProperties(),
        (MBeanServer) server.getObjectRegistry().getServiceInterface("jmx")).createServerInstance("offline", true, "ds://SAP/JMS_DS", 10000000L);
    // The dispatcher frame is started before the server frame, on the same nodes, so the static
    // host stays the one the class stops at the end.
    host.startService(host.getNodes()[0], new JMSDispatcherFrame());
    host.startService(server, new JMSServerFrame());
    client = new BrokerClient(port);
    nobody = connect(client, "offline", "mgmtNobody", "pw");
    // The new instance applies the same security: mgmtNobody connects, but a destination request
    // with a null name and the flag set is refused.
    refused(client, new DestinationCreateRequest(nobody, null, (byte) 0, true), JMSSecurityException.class);
    client.close();
    // Stops and removes offline so that the shared host is back to its earlier instances.
    runtime().getJMSServerContainer().stopJMSServerInstance("offline");
    runtime().getJMSServiceMBean().removeServerInstance("offline");
  }
}
