/*
 * Server-side state of one client connection. It registers itself in the ConnectionRegistry under
 * a key combining the cluster element's ID and the connection ID, and it keeps its sessions by
 * session ID, the temporary destinations created on it, and per-destination counts of durable
 * subscriptions. start, stop and abort move a small state machine under the object's lock, then
 * resume or suspend the current sessions. close unregisters the connection, closes every session,
 * deletes the temporary destinations and asks each destination with durable subscriptions to drop
 * them, going on past failures. exit runs close and then tells the client adapter that the lock
 * owner is down.
 */
package com.sap.jms.server.context.impl;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.lib.util.ConcurrentHashMapIntInt;
import com.sap.engine.lib.util.ConcurrentHashMapIntObject;
import com.sap.jms.protocol.Packet;
import com.sap.jms.server.ConnectionRegistry;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.ServerClientAdapter;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.destinationcontainer.service.CleanUpService;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.SessionContext;
import com.sap.jms.server.sessioncontainer.context.impl.SessionContextImpl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;

public final class ConnectionContextImpl extends BaseContextImpl
	implements ConnectionContext {

		// Constants /////////////////////////////////////////

		private static final String	LOG_COMPONENT = "server.context.impl.ConnectionContextImpl"; //$NON-NLS-1$

		// Fields ////////////////////////////////////////////

		private final JMSServerInstance m_server_instance;
		private final ConnectionRegistry m_registry;
		private BaseServiceContext m_service_context;
		private final ClusterElement m_cluster_element;
		private final ServerClientAdapter m_client_adapter;
		private SecurityContext m_security_context;
		/**
		 * Session ID to SessionContext; filled by registerSessionContext, emptied by
		 * unregisterSessionContext and by close.
		 */
		private ConcurrentHashMapIntObject m_session_contexts = new ConcurrentHashMapIntObject();
		/**
		 * Created lazily by registerDestinationContext and set back to null by close; null means
		 * the connection owns no temporary destinations.
		 */
		private ArrayList m_temporary_destinations;
		/**
		 * OPENED after construction, STARTED after start, STOPPED after stop, ABORTED after abort,
		 * CLOSED after close.
		 */
		private byte m_state = OPENED;
		/**
		 * These usage figures change only through their setter and add methods and are never reset
		 * by this class.
		 */
		private long m_timestamp_of_last_usage;
		private long m_num_bytes_received;
		private long m_num_bytes_sent;

		/**
		 * Destination ID to the number of durable subscriptions this connection holds there; close
		 * reads its keys to send one removal request per destination.
		 */
		private ConcurrentHashMapIntInt m_durable_destination_registry = new ConcurrentHashMapIntInt();

		// Constructors //////////////////////////////////////

		public ConnectionContextImpl(JMSServerInstance instance,
		ClusterElement cluster_element,
		int connection_id,
		ServerClientAdapter client_adapter,
		BaseServiceContext service_context,
		ConnectionRegistry registry)
		throws JMSException {
		super(connection_id);
		m_cluster_element = cluster_element;
		m_client_adapter = client_adapter;
		m_server_instance = instance;
		m_service_context = service_context;
		m_registry = registry;

		// Registration happens inside the constructor, so the registry holds this object before
		// the caller gets it back. A NullPointerException here, for example from a null registry
		// or cluster element, is rethrown as a JMSServerException.
		try {
			m_registry.register(getHashKey(),
			this);
		}
		catch(NullPointerException e) {
			throw new JMSServerException(JMSExceptionEnum.NULL_POINTER);
		}
		}

		// Getters and Setters //////////////////////////

		public long getUniqueID() {
			return getHashKey();
		}

		/**
		 * The key keeps the sign of the connection ID and puts its absolute value in the low 32
		 * bits, with the cluster ID above them. For example, cluster ID 3 and connection ID 5 give
		 * 3·2^32 + 5 = 12884901893, while connection ID -5 gives -12884901893.
		 */
		private final long getHashKey() {
			int sign = (m_id < 0) ? -1 : 1;
			return sign*((((long)m_cluster_element.getClusterId() << 32) | sign*((long)m_id)));
		}

		public final int getProxyID() {
		return m_cluster_element.getClusterId();
		}

		public final long getTimestampOfLastUsage() {
		return m_timestamp_of_last_usage;
		}

		public final void setTimestampOfLastUsage(long timestamp_of_last_usage) {
		m_timestamp_of_last_usage = timestamp_of_last_usage;
		}

		public final long getNumBytesReceived() {
		return m_num_bytes_received;
		}

		public final void addNumBytesReceived(long num_bytes) {
		m_num_bytes_received += num_bytes;
		}

		public final long getNumBytesSent() {
			return m_num_bytes_sent;
		}

		public final void addNumBytesSent(long num_bytes) {
			m_num_bytes_sent += num_bytes;
		}

		public final JMSServerInstance getJMSServerInstance() {
			return m_server_instance;
		}

		public BaseServiceContext getServiceContext() {
			return m_service_context;
		}

		public void setServiceContext(BaseServiceContext service_context) {
			m_service_context = service_context;
		}

		public void setSecurityContext(SecurityContext security_context) {
			m_security_context = security_context;
		}

		public SecurityContext getSecurityContext() {
			return m_security_context;
		}

		public synchronized byte getState() {
		return m_state;
		}

		public boolean isStarted() {
		return m_state == STARTED;
		}

		/**
		 * Moves to ABORTED from any state except CLOSED and leaves the sessions untouched. A later
		 * stop then returns at once, while start still accepts ABORTED and moves to STARTED.
		 */
		public synchronized void abort() {
			if (m_state == CLOSED) {
				return;
			}

			m_state = ABORTED;
		}

		// Operations ////////////////////////////////////////

		public void start() throws JMSException {
			// Resumes every session registered at this point. Sessions registered later are
			// started in registerSessionContext. The check-and-set is locked as in close, so a
			// closed connection stays closed.
			synchronized(this) {
			if (m_state == STARTED || m_state == CLOSED) {
				return;
			}

			m_state = STARTED;
			}

			Object[] session_contexts =
			m_session_contexts.getAllValues();

			for (int i = 0; i < session_contexts.length; ++i) {
				SessionContext session_context = (SessionContext) session_contexts[i];

				// Unlike stop and close, an exception here is not caught, so it ends the loop and
				// propagates with the state already set to STARTED.
				session_context.resume();
			}
		}

		/**
		 * Suspends every session after moving to STOPPED. Each failure is logged and the loop goes
		 * on, and only the first failure is wrapped and thrown once all sessions have been tried.
		 */
		public void stop() throws JMSException {
			JMSException jmse = null;

			synchronized(this) {
			// An OPENED or STARTED connection can be stopped; ABORTED and CLOSED connections are
			// left as they are.
			if (m_state == STOPPED || m_state == ABORTED || m_state == CLOSED) {
				return;
			}

			m_state = STOPPED;
			}

			Object[] session_contexts =
			m_session_contexts.getAllValues();

			for (int i = 0; i < session_contexts.length; ++i) {
				SessionContext session_context =
				(SessionContext) session_contexts[i];

				try {
					session_context.suspend();
				}
				catch(JMSException e) {
					LogService ls = m_service_context.getLogService();
					ls.exception(LogService.ERROR,
					LOG_COMPONENT,
					e);

					if (jmse == null) {
						jmse = new JMSServerException(JMSExceptionEnum.CONNECTION_SESSIONS_STOP, e);
					}
				}
			}

			if (jmse != null) {
				throw jmse;
			}
		}

		/**
		 * Close errors are logged and swallowed so that the client adapter is still notified with
		 * LOCK_OWNER_DOWN when closing fails.
		 */
		public void exit() {
			try {
				close();
			}
			catch(Exception e) {
				LogService ls = m_service_context.getLogService();
				ls.exception(LogService.ERROR,
				LOG_COMPONENT,
				e);
			}

			if (m_client_adapter != null) {
				m_client_adapter.exit(
				new JMSServerException(JMSExceptionEnum.LOCK_OWNER_DOWN));
			}
		}

		/**
		 * The check-and-set under the lock lets only the first call run the cleanup below; every
		 * later call returns at once.
		 */
		public void close() throws JMSException {
			synchronized(this) {
			if (m_state == CLOSED) {
				return;
			}

			m_state = CLOSED;
			}

			JMSException jmse = null;

			// Unregistering before the sessions close means lookups by key no longer find this
			// connection while cleanup is running.
			m_registry.unregister(getHashKey());

			Object[] session_contexts = m_session_contexts.getAllValues();

			for (int i = 0; i < session_contexts.length; ++i) {
				SessionContext session_context = (SessionContext) session_contexts[i];

				try {
					session_context.close();
				}
				catch(JMSException e) {
					LogService ls = m_service_context.getLogService();
					ls.exception(LogService.ERROR,
					LOG_COMPONENT,
					e);
					if (jmse == null) {
						jmse = new JMSServerException(JMSExceptionEnum.CONNECTION_SESSIONS_CLOSE, e);
					}
				}
			}

			// The map is cleared only after each session has been asked to close, even when some
			// close calls failed.
			m_session_contexts.clear();

			// Each temporary destination goes through the cleanup service first and is then
			// deleted. A failure on one is logged and the rest are still handled, and afterwards
			// the list is dropped, so registerDestinationContext would start a new one.
			if (m_temporary_destinations != null) {
				CleanUpService cleanup_service = m_server_instance.getCleanUpService();
				Iterator i = m_temporary_destinations.iterator();
				while (i.hasNext()) {
					DestinationContext destination_context =
					(DestinationContext) i.next();
					try {
						 cleanup_service.deleteDestination(destination_context.getDestinationMBean());
						destination_context.delete();
					}
					catch(JMSException e) {
						LogService ls = m_service_context.getLogService();
						ls.exception(LogService.ERROR,
						LOG_COMPONENT,
						e);
					}
				}
				m_temporary_destinations.clear();
				m_temporary_destinations = null;
			}

			RoutingService routing_service = m_service_context.getRoutingService();
			PacketFactory packet_factory = m_service_context.getPacketFactory();
			RegistryService registry_service = m_service_context.getRegistryService();
			// One message context is reinitialized for each removal request instead of being
			// created per destination.
			MessageContextImpl message_context = new MessageContextImpl();

			// Each destination holding durable subscriptions of this connection gets an
			// asynchronous removal request, and an invalid destination is logged and skipped. The
			// count map itself is left as it is.
			int[] destinationIDs = m_durable_destination_registry.getAllKeys();

			for(int i = 0; i < destinationIDs.length; i++) {
				try {
					DestinationContext destination_context =
					registry_service.getDestinationContext(destinationIDs[i]);

					// The durable subscribers were registered under the unique connection ID.
					Packet request = packet_factory.createAgentSubscriptionsRemoveRequest(getUniqueID(), destinationIDs[i]);
					message_context.initialize(m_service_context, this, request);
					routing_service.sendToDestinationContainerAsynchronously(destination_context, message_context);
				}
				catch(JMSServerInvalidDestinationException e) {
					LogService ls = m_service_context.getLogService();
					ls.exception(LogService.ERROR,
					LOG_COMPONENT,
					e);
				}
			}

			// Only the first session close failure reaches the caller; temporary-destination and
			// invalid-destination failures are only logged.
			if (jmse != null) {
				throw jmse;
			}
		}

		/**
		 * Copies the map's current values into a new typed array, so changing the array does not
		 * touch the registry.
		 */
		public SessionContext[] getSessionContexts() {
			Object[] values = m_session_contexts.getAllValues();
			SessionContext[] session_contexts =
			new SessionContext[values.length];

			for (int i = 0; i < values.length; ++i) {
				session_contexts[i] = (SessionContext) values[i];
			}

			return session_contexts;
		}

		/**
		 * The session is put into the map before it starts, so getSessionContext, stop and close
		 * can already see it while it starts. If start throws, the session stays registered.
		 */
		public SessionContext registerSessionContext(byte mode) throws JMSException {
			SessionContextImpl session_context =
			new SessionContextImpl(this, mode);

			m_session_contexts.put(session_context.getID(), session_context);

			session_context.start();

			return session_context;
		}

		public SessionContext getSessionContext(int session_id) {
			return (SessionContext) m_session_contexts.get(session_id);
		}

		/**
		 * Returns what get found, or null when the ID is unknown, and then removes the key.
		 */
		public SessionContext unregisterSessionContext(int session_id) {
			SessionContext session_context = (SessionContext)m_session_contexts.get(session_id);

			m_session_contexts.remove(session_id);

			return session_context;
		}

		/**
		 * The list is created on first use, and adding the same context twice stores it twice.
		 */
		public void registerDestinationContext(DestinationContext destination_context) {
			if (m_temporary_destinations == null) {
				m_temporary_destinations = new ArrayList();
			}

			m_temporary_destinations.add(destination_context);
		}

		/**
		 * Linear search by destination ID. Returns null when the list was never created, was
		 * dropped by close, or holds no match.
		 */
		public DestinationContext getDestinationContext(int destination_id) {
			if (m_temporary_destinations == null) {
				return null;
			}

			int num_destinations = m_temporary_destinations.size();
			for (int i = 0; i < num_destinations; ++i) {
				DestinationContext dc = (DestinationContext) m_temporary_destinations.get(i);
				if (dc.getID() == destination_id) {
					return dc;
				}
			}

			return null;
		}

		/**
		 * Returns the argument even when it was not in the list; null is returned only when no
		 * list exists.
		 */
		public DestinationContext unregisterDestinationContext(DestinationContext destination_context) {
			if (m_temporary_destinations == null) {
				return null;
			}

			m_temporary_destinations.remove(destination_context);

			return destination_context;
		}

		public ServerClientAdapter getClient() {
			return m_client_adapter;
		}

		/**
		 * The map lock makes the read-increment-write one step: two calls for destination 7 leave
		 * 7→2.
		 */
		public void addDurableSubscription(int destinationID) {
			int count = 0;
			synchronized(m_durable_destination_registry) {
				if (m_durable_destination_registry.containsKey(destinationID)) {
					count = m_durable_destination_registry.get(destinationID);
				}
				m_durable_destination_registry.put(destinationID, ++count);
			}
		}

		/**
		 * Decrements the count and drops the entry at zero, so 7→2 becomes 7→1 and then
		 * disappears; an unknown ID is ignored.
		 */
		public void removeDurableSubscription(int destinationID) {
			int count = 0;
			synchronized(m_durable_destination_registry) {
				if (m_durable_destination_registry.containsKey(destinationID)) {
					count = m_durable_destination_registry.get(destinationID);
					if (--count == 0) {
						m_durable_destination_registry.remove(destinationID);
					}
					else {
						m_durable_destination_registry.put(destinationID, count);
					}
				}
			}
		}
}
