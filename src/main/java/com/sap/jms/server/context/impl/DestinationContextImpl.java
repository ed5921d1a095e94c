/*
 * Caches a destination's name, type, temporary flag, owning connection ID and current cluster node
 * from its DestinationMBean, and listens to that MBean so that any notification other than a
 * ChangedNotification reloads the cache. It also keeps reference and consumer counters that never
 * drop below zero, and a map from connection ID to the durable subscriber IDs on this destination.
 * close and delete detach the listener, unregister non-temporary MBeans, remove this context from
 * the registry service by name or by object, and then null the MBean and registry references.
 */
package com.sap.jms.server.context.impl;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.ConcurrentHashMapIntInt;
import com.sap.engine.lib.util.ConcurrentHashMapLongObject;
import com.sap.jms.configuration.ChangedNotification;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.service.RegistryService;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

public class DestinationContextImpl extends BaseContextImpl
    implements DestinationContext,
NotificationListener {

    // Constants /////////////////////////////////////////

    private static final Location tracer = Location.getLocation("com.sap.jms.server.context.impl.DestinationContextImpl"); //$NON-NLS-1$
    private static final Category logger = Category.getCategory("/System/Server");

    // Fields ////////////////////////////////////////////

    RegistryService m_registry_service;
    DestinationMBean m_destination_info;
    int m_reference_count;
    int m_consumers_count = 0; //indicates how many consumers share this destination
    String m_name;
    /**
     * Updated by updateClusterID on every cache reload.
     */
    int m_cluster_node_id;
    byte m_type;
    boolean m_is_temporary;
    /**
     * Stays 0 unless the MBean reports the destination as temporary.
     */
    long m_connection_id = 0;

    /**
     * Connection ID to a map of subscriber ID to 1, used as a set of subscriber IDs.
     */
    ConcurrentHashMapLongObject m_durable_registry = new ConcurrentHashMapLongObject();

    // Constructors //////////////////////////////////////

    public DestinationContextImpl(RegistryService registry_service,
    DestinationMBean destination_info)
    throws JMSException {
	super(destination_info.getID());

	m_registry_service = registry_service;
	m_destination_info = destination_info;

	// The listener is attached before the first cache fill. If that fill throws, the listener
	// is removed again, so the MBean keeps no reference to a context that was not built.
	m_destination_info.addNotificationListener(this, null, null);

	try {
	    updateCachedProperties();
	}
	catch(JMSException ex) {
	    try {
		m_destination_info.removeNotificationListener(this);
	    }
	    catch(ListenerNotFoundException e) {
		// It was attached just above.
	    }
	    throw ex;
	}
    }

    /**
     * Reloads each cached value in turn, so a JMSException from a later getter leaves the earlier
     * fields already updated.
     */
    private void updateCachedProperties()
    throws JMSException {
	m_name = m_destination_info.getName();
	m_type = m_destination_info.getType();
	m_is_temporary = m_destination_info.isTemporary();

	if (m_is_temporary) {
	    m_connection_id = m_destination_info.getConnectionID();
	}

	updateClusterID();
    }

    public void updateClusterID()
    throws JMSException {
	// The guard is needed because unregister sets the MBean to null; after that the last known
	// node ID is kept.
	if (m_destination_info != null) {
	    m_cluster_node_id = m_destination_info.getCurrentNodeID();
	}
    }

    public DestinationMBean getDestinationMBean() {
	return m_destination_info;
    }

    // Getters and Setters ///////////////////////////////

    public final String getName() {
	return m_name;
    }

    public final boolean isQueue() {
	// Type 0 means queue; any other type value counts as a topic.
	return m_type == 0;
    }

    public final boolean isTopic() {
	return !isQueue();
    }

    public final boolean isTemporary() {
	return m_is_temporary;
    }

    public boolean isInitialized() {
	// A failure is logged and reported as not initialized instead of being thrown.
	try {
	    return m_destination_info.isInitialized();
	}
	catch(JMSException e) {
	    logger.warningT(
	    tracer,
	    "isInitialized",
	    new StringBuffer().append("JMSException was thrown ").append(e.getMessage()).toString());

	    return false;
	}
    }

    public int getClusterNodeID() {
	return m_cluster_node_id;
    }

    // Operations ////////////////////////////////////////

    public int getReferenceCount() {
	return m_reference_count;
    }

    public void incrementReferenceCount() {
	++m_reference_count;
    }

    /**
     * Floors at zero, so extra decrements do nothing: a count of 1 decremented twice ends at 0.
     */
    public void decrementReferenceCount() {
	--m_reference_count;

	if (m_reference_count < 0) {
	    m_reference_count = 0;
	}
    }

    public int getConsumersCount() {
	return m_consumers_count;
    }

    public void incrementConsumersCount() {
	++m_consumers_count;
    }

    /**
     * Same floor at zero as the reference count.
     */
    public void decrementConsumersCount() {
	--m_consumers_count;

	if (m_consumers_count < 0) {
	    m_consumers_count = 0;
	}
    }

    // interface implementation //////////////////////////

    public void handleNotification(Notification notification, Object handback) {
	// Null notifications and ChangedNotification instances are ignored. A reload failure is only
	// logged, because handleNotification cannot throw checked exceptions.
	if (notification != null &&
	!(notification instanceof ChangedNotification)) {
	    try {
		updateCachedProperties();
	    }
	    catch(JMSException ex) {
		logger.warningT(
		tracer,
		"handleNotification",
		new StringBuffer().append("JMSException was thrown ").append(ex.getMessage()).toString());
		LoggingHelper.traceThrowable(Severity.WARNING,
		tracer,
		"handleNotification",
		ex);
	    }
	}
    }

    public void close() throws JMSException {
	unregister(false);
    }

    public void delete() throws JMSException {
	unregister(true);
    }

    /**
     * If removing the listener fails, the MBean unregister and the null assignment are skipped,
     * but the registry removal still runs. delete removes this context by object and close removes
     * it by its cached name.
     */
    private void unregister(boolean should_delete) throws JMSException {
	try {
		m_destination_info.removeNotificationListener(this);
	    // Only non-temporary MBeans are unregistered here.
	    if (!m_is_temporary) {
		m_destination_info.unregister();
	    }

	    m_destination_info = null;
	}
	catch(ListenerNotFoundException ex) {
	    logger.warningT(tracer,
	    "unregister",
	    new StringBuffer().append("Could not unregiser due to ").append(ex.getMessage()).toString());
	    LoggingHelper.traceThrowable(Severity.WARNING,
	    tracer,
	    "unregister",
	    ex);
	}

	if (should_delete) {
	    m_registry_service.unregisterDestinationContext(this);
	}
	else {
	    m_registry_service.unregisterDestinationContext(m_name);
	}
	// Both references are nulled, so close or delete must run at most once on an instance; a
	// second call fails on the null MBean.
	m_registry_service = null;

	super.close();
    }

    /**
     * Returns the stored inner map, or null when the connection has no durable subscribers here.
     */
    public ConcurrentHashMapIntInt getDurableSubscribers(long connectionID) {
	return (ConcurrentHashMapIntInt)m_durable_registry.get(connectionID);
    }

    /**
     * Locking the outer map makes create-if-absent atomic with the other add and remove calls.
     * Adding the same subscriber twice keeps one entry.
     */
    public void addDurableSubscriber(long connectionID, int subscriberID) {
	synchronized(m_durable_registry) {
	    ConcurrentHashMapIntInt subscribers = null;
	    if (m_durable_registry.containsKey(connectionID)) {
		subscribers = (ConcurrentHashMapIntInt)m_durable_registry.get(connectionID);
	    }
	    else {
		subscribers = new ConcurrentHashMapIntInt();
		m_durable_registry.put(connectionID, subscribers);
	    }

	    subscribers.put(subscriberID, 1);
	}
    }

    /**
     * Drops the connection's entry once its last subscriber is removed; an unknown connection ID
     * is ignored.
     */
    public void removeDurableSubscriber(long connectionID, int subscriberID) {
	synchronized(m_durable_registry) {
	    ConcurrentHashMapIntInt subscribers = null;
	    if (m_durable_registry.containsKey(connectionID)) {
		subscribers = (ConcurrentHashMapIntInt)m_durable_registry.get(connectionID);
		subscribers.remove(subscriberID);

		if (subscribers.isEmpty()) {
		    m_durable_registry.remove(connectionID);
		}
	    }
	}
    }

    /**
     * Removes all of a connection's subscribers at once, without taking the lock that add and
     * remove use.
     */
    public void removeDurableSubscribers(long connectionID) {
	m_durable_registry.remove(connectionID);
    }

    public long getConnectionID() {
	return m_connection_id;
    }
}
