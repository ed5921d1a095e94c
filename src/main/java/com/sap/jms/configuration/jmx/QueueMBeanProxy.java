/*
 * Exposes a registered queue's QueueMBean as an ordinary object: every method forwards to one
 * dynamic proxy from JMSMBeanProxy.newProxy, which turns the call into an MBean server call on the
 * ObjectName given at construction, made as JMSMBeanProxy's static security subject. Nothing is
 * cached here, so each getter reads the registered MBean again and each setter acts on it at once.
 */
package com.sap.jms.configuration.jmx;

import com.sap.jms.configuration.QueueMBean;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * QueueMBean of a registered queue, reached through the MBean server (see JMSMBeanProxy).
 */
public class QueueMBeanProxy implements QueueMBean {

	/**
	 * The dynamic proxy, built once and holding only the server and the name; nothing here checks
	 * that the name is registered.
	 */
	private QueueMBean queue;

	public QueueMBeanProxy(MBeanServer mbeanServer, ObjectName name) {
		queue = (QueueMBean) JMSMBeanProxy.newProxy(mbeanServer, name, QueueMBean.class);
	}

	public byte getLoadBalanceBehavior() throws JMSException { return queue.getLoadBalanceBehavior(); }

	public void setLoadBalanceBehavior(byte loadBalanceBehavior) throws JMSException { queue.setLoadBalanceBehavior(loadBalanceBehavior); }

	public void setDeliveryAttemptsLimited(boolean deliveryAttemptsLimited) throws JMSException { queue.setDeliveryAttemptsLimited(deliveryAttemptsLimited); }

	public boolean isDeliveryAttemptsLimited() throws JMSException { return queue.isDeliveryAttemptsLimited(); }

	public void setMaxDeliveryAttempts(int maxDeliveryAttempts) throws JMSException { queue.setMaxDeliveryAttempts(maxDeliveryAttempts); }

	public int getMaxDeliveryAttempts() throws JMSException { return queue.getMaxDeliveryAttempts(); }

	public int getID() throws JMSException { return queue.getID(); }

	public String getName() throws JMSException { return queue.getName(); }

	public byte getType() throws JMSException { return queue.getType(); }

	public boolean isTemporary() throws JMSException { return queue.isTemporary(); }

	public long getConnectionID() throws JMSException { return queue.getConnectionID(); }

	public void setConnectionID(long connectionID) throws JMSException { queue.setConnectionID(connectionID); }

	public int getClusterNodeID() throws JMSException { return queue.getClusterNodeID(); }

	public void setClusterNodeID(int clusterNodeID) throws JMSException { queue.setClusterNodeID(clusterNodeID); }

	public int getCurrentNodeID() throws JMSException { return queue.getCurrentNodeID(); }

	public void setCurrentNodeID(int currentNodeID) throws JMSException { queue.setCurrentNodeID(currentNodeID); }

	public boolean isInitialized() throws JMSException { return queue.isInitialized(); }

	public void setInitialized(boolean initialized) throws JMSException { queue.setInitialized(initialized); }

	public int getAgentKeepAliveTime() throws JMSException { return queue.getAgentKeepAliveTime(); }

	public boolean isJMSXDeliveryCountEnabled() throws JMSException { return queue.isJMSXDeliveryCountEnabled(); }

	/**
	 * The two overloads stay apart at the MBean server because the proxy sends the parameter type
	 * names as the signature: applyChanges(true) goes with {"boolean"}, applyChanges() with an
	 * empty one.
	 */
	public void applyChanges(boolean created) throws JMSException { queue.applyChanges(created); }

	public void applyChanges() throws JMSException { queue.applyChanges(); }

	public void unregister() throws JMSException { queue.unregister(); }

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		// Goes straight to MBeanServer.addNotificationListener on the registered name, outside the
		// security subject that the other calls run as.
		queue.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		// If the queue is no longer registered, the proxy reports that as
		// ListenerNotFoundException, which passes through to the caller unchanged.
		queue.removeNotificationListener(listener);
	}

	/**
	 * Not special-cased by the proxy, so it is sent to the MBean server as an operation named
	 * getNotificationInfo with an empty signature, under the security subject.
	 */
	public MBeanNotificationInfo[] getNotificationInfo() { return queue.getNotificationInfo(); }
}
