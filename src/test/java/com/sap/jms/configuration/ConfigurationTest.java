/*
 * Checks that destinations created or changed through the configuration MBeans are written to the
 * shared store and reported to listeners. setUp gives each test a fresh in-memory store backed by
 * a file in a new temporary directory, gets the service bean from ConfigurationRepositoryFactory
 * with its own MBean server, and creates the "default" instance. readBack opens the same store
 * through a second MBean server, so assertions on its result see only what was persisted. The
 * recorder listener appends every notification to received, and tests inspect the last one.
 */
package com.sap.jms.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.configuration.InMemoryConfigurationHandlerFactory;
import com.sap.jms.configuration.impl.ConfigurationObjectChanged;
import com.sap.jms.configuration.impl.ConfigurationObjectDeleted;
import com.sap.jms.server.context.impl.DestinationContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigurationTest {

	private ConfigurationHandlerFactory store;
	private JMSServerInstanceMBean instance;
	/**
	 * Filled by recorder; JUnit 4 builds a new test object per method, so each test starts with an
	 * empty list.
	 */
	private List received = new ArrayList();

	private NotificationListener recorder = new NotificationListener() {
		public void handleNotification(Notification notification, Object handback) {
			received.add(notification);
		}
	};

	@Before
	public void setUp() throws Exception {
		// A new temporary directory per test keeps destinations stored by one test out of the
		// next.
		store = new InMemoryConfigurationHandlerFactory(new File(Files.createTempDirectory("config").toFile(), "configuration.ser"));
		JMSServiceMBean service = ConfigurationRepositoryFactory.getJMSServiceInfo(store, new Properties(), MBeanServerFactory.newMBeanServer());
		// readBack looks the instance up by this same name, "default".
		instance = service.createServerInstance("default", true, "ds://JMS", 1000L);
	}

	/** The service as another node sees it: same store, its own MBean server. */
	private JMSServerInstanceMBean readBack() throws Exception {
		return ConfigurationRepositoryFactory.getJMSServiceInfo(store, new Properties(), MBeanServerFactory.newMBeanServer())
			.getServerInstance("default");
	}

	@Test
	public void destinationsCreatedThroughTheBeansAreStored() throws Exception {
		QueueMBean queue = instance.createQueue("Q1", false);
		queue.setClusterNodeID(4);
		queue.setCurrentNodeID(5);
		// The node IDs are set before applyChanges(true), so they are part of what is stored; only
		// the current node ID, 5, is asserted after the read-back.
		queue.applyChanges(true);
		instance.createTopic("T1", false).applyChanges(true);

		JMSServerInstanceMBean stored = readBack();
		// The assertion also fixes the order: creation order, Q1 then T1.
		assertEquals(Arrays.asList(new String[] { "Q1", "T1" }), Arrays.asList(stored.getDestinationNames()));
		QueueMBean q = (QueueMBean) stored.getDestination("Q1");
		assertEquals(queue.getID(), q.getID());
		assertEquals(5, q.getCurrentNodeID());
		// Neither the load-balance behaviour nor the delivery attempts were set, so these two
		// assertions check the stored defaults.
		assertEquals(QueueMBean.LOADBALANCE_ROUNDROBIN, q.getLoadBalanceBehavior());
		assertEquals(5, q.getMaxDeliveryAttempts());
		TopicMBean t = (TopicMBean) stored.getDestination("T1");
		assertEquals(1, t.getType());
		assertTrue(t.getID() != q.getID());
	}

	@Test
	public void removingADestinationDeletesItAndTellsTheInstanceListeners() throws Exception {
		QueueMBean queue = instance.createQueue("Q1", false);
		queue.applyChanges(true);
		int id = queue.getID();
		// Registered after Q1 is applied, so received holds only notifications caused by the
		// removal.
		instance.addNotificationListener(recorder, null, null);

		instance.removeDestination("Q1");

		assertNull(instance.getDestination("Q1"));
		assertNull(readBack().getDestination("Q1"));
		ConfigurationObjectDeleted deleted = (ConfigurationObjectDeleted) received.get(received.size() - 1);
		assertEquals("Q1", deleted.getMessage());
		assertEquals(id, deleted.getID());
		assertTrue(deleted.getUserData() instanceof QueueMBean);
	}

	@Test
	public void appliedChangeReachesTheDestinationContext() throws Exception {
		QueueMBean queue = instance.createQueue("Q1", false);
		queue.setCurrentNodeID(5);
		queue.applyChanges(true);
		// The context wraps the bean the instance returned for Q1 at this point.
		DestinationContextImpl context = new DestinationContextImpl(null, instance.getDestination("Q1"));
		instance.addNotificationListener(recorder, null, null);

		QueueMBean other = (QueueMBean) instance.getDestination("Q1");
		other.setCurrentNodeID(9);
		// Setting a value on a second bean for Q1 is not yet visible to the context; only
		// applyChanges passes it on, as the next assertion shows.
		assertEquals(5, context.getClusterNodeID());
		other.applyChanges();

		assertEquals(9, context.getClusterNodeID());
		Notification changed = (Notification) received.get(received.size() - 1);
		assertTrue(changed instanceof ConfigurationObjectChanged);
		assertTrue(changed.getSource() instanceof JMSServerInstanceMBean);
		// The changed notification's user data is the changed queue bean, and its source is the
		// instance.
		assertEquals("Q1", ((QueueMBean) changed.getUserData()).getName());
	}
}
