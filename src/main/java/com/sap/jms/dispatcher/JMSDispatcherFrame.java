/*
 * Accepts JMS client socket connections, routes each one to a cluster node chosen by a
 * load-balancing consumer, and relays packets between client and node. start gathers the cluster
 * contexts, registers this object as session processor, service event listener and message
 * listener, opens the server socket from the "/tcp" property and broadcasts its port; stop undoes
 * these steps and broadcasts a one-byte message. Client connections live in m_connection_registry
 * keyed by connection id: initialize adds them, and fail, serviceStopped and closeAllConnections
 * remove them. The lock owner id, guarded by m_lockowner_lock, is read from the service MBean when
 * the service starts or stops on a node, and connections are closed when their node or the lock
 * owner stops.
 */
package com.sap.jms.dispatcher;

import com.sap.engine.frame.CommunicationServiceContext;
import com.sap.engine.frame.CommunicationServiceFrame;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.balance.ApplicationDestination;
import com.sap.engine.frame.cluster.balance.Loadbalance;
import com.sap.engine.frame.cluster.event.ServiceEventListener;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.cluster.session.ApplicationConnection;
import com.sap.engine.frame.cluster.session.ClientConnection;
import com.sap.engine.frame.cluster.session.CommunicationSessionContext;
import com.sap.engine.frame.cluster.session.CommunicationSessionProcessor;
import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.frame.cluster.session.ConnectionMonitor;
import com.sap.engine.frame.cluster.session.Data;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.state.ServiceState;
import com.sap.engine.lib.lang.Convert;
import com.sap.engine.lib.util.ArrayInt;
import com.sap.engine.lib.util.ConcurrentHashMapIntObject;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.ConfigurationRepositoryFactory;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketFactory;
import com.sap.jms.server.protocol.PacketFactoryImpl;
import com.sap.jms.server.protocol.manager.PacketManagerImpl;

import java.util.HashSet;
import java.util.Properties;

import javax.jms.JMSException;
import javax.management.MBeanServer;

public class JMSDispatcherFrame implements CommunicationServiceFrame, CommunicationSessionProcessor, ServiceEventListener, MessageListener, JMSConstants {

	private ClusterMonitor m_cluster_monitor; 
    private CommunicationServiceContext m_service_context;
    private CommunicationSessionContext m_session_context;
    private MessageContext m_message_context;
    private Loadbalance m_load_balance_context;
    /**
     * Handle returned by registerConsumer in start; getLessBusyElement and unregisterConsumer need
     * it to address this consumer.
     */
    private int m_load_balance_id;
	/**
	 * Port of the open server socket, or -1 after closeSocket or a failed openSocket; closeSocket
	 * only closes a socket when this is not negative, and the port is also written into the
	 * cluster messages built in start and receiveWait.
	 */
	private int m_socket_port;
	protected PoolContext m_pool_context;
	private PacketFactoryImpl m_packet_factory;
    private PacketManagerImpl m_packet_manager;
    /**
     * Holds every client connection routed by this dispatcher, keyed by its connection id, so that
     * failures and node stops can find and close them.
     */
    protected ConcurrentHashMapIntObject m_connection_registry = new ConcurrentHashMapIntObject();
    private MemoryAllocatorImpl m_memory_allocator = new MemoryAllocatorImpl();
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, the packet length limit handed to the packet manager.
     */
    private static final int MAX_PACKET_LENGTH = 10 * 1024 * 1024;
    protected MBeanServer m_MBeanServer;
    // jmsServiceInfo
    private JMSServiceMBean m_service_info = null;	
	//lockowner
	private int m_lock_owner_id = -1;		
	/**
	 * Every read and write of m_lock_owner_id in serviceStarted and serviceStopped happens while
	 * holding this lock; a value of -1 means no lock owner is known.
	 */
	private Object m_lockowner_lock = new Object();

	/**
	 * Routes packet buffer allocation and release to the core pool context, so it only works once
	 * start has set m_pool_context; the same instance serves both the packet factory and the
	 * packet manager.
	 */
	protected class MemoryAllocatorImpl implements PacketFactory.MemoryAllocator {
		
		public byte[] malloc(int size) {
			return m_pool_context.get(size);
		}
		
		public void free(byte[] memory) {
			m_pool_context.release(memory);
		}
		
	}
	
    /**
     * Order matters: the contexts and packet helpers must exist before the session processor is
     * registered, and the socket must be open before the port is broadcast and before the message
     * listener answers with it.
     */
    public void start(CommunicationServiceContext service_context) throws ServiceException {
		m_service_context = service_context;	    
		m_cluster_monitor = ((ClusterContext)m_service_context.getClusterContext()).getClusterMonitor();
		m_session_context = m_service_context.getClusterContext().getCommunicationSessionContext();	    
		m_message_context = ((ClusterContext)m_service_context.getClusterContext()).getMessageContext();
		m_pool_context = ((ServiceContext)m_service_context).getCoreContext().getPoolContext();
		m_packet_factory = new PacketFactoryImpl(m_memory_allocator, true);
		m_packet_manager = new PacketManagerImpl(m_memory_allocator, MAX_PACKET_LENGTH);
	
	    // Prepare load balancing list
	    ClusterElement[] cluster_elements = m_cluster_monitor.getParticipants();
	    // Collects the cluster ids of the participants whose type is 2; they form the destination
	    // set of the load-balancing consumer.
	    ArrayInt serversVector = new ArrayInt();
		for (int i = 0; i < cluster_elements.length; i++) {
		    if (cluster_elements[i].getType() == 2) {
				serversVector.addElement(cluster_elements[i].getClusterId());
		    }
		}
		int[] ids = serversVector.toArray();
	
	    // Register load balancing consumer
	    m_load_balance_context = ((ClusterContext)m_service_context.getClusterContext()).getLoadbalanceContext();
	    m_load_balance_id = m_load_balance_context.registerConsumer("jmsserver", new ApplicationDestination(ids), "jms_provider"); 
		JMSConstants.TRACER.infoT("JMS dispatcher: Load Balancer for the server nodes is registered.");
	
		try {
		    // A second registration fails with ListenerAlreadyRegisteredException, which aborts
		    // start as a ServiceException.
		    m_session_context.registerProcessor(this);
		}
		catch (ListenerAlreadyRegisteredException ex) {
		    throw new ServiceException(ex);
		};
	
		ServiceState state = ((ServiceContext)m_service_context).getServiceState();
		ServiceContainerContext containerContext = service_context.getContainerContext();
		// The MBean server comes from the object registry under the name "jmx" and is needed to
		// obtain the service MBean below.
		m_MBeanServer = (MBeanServer)containerContext.getObjectRegistry().getServiceInterface("jmx");
	
		//get JMSServiceInfo:
		try  {
		  // m_service_info is the only source of the lock owner id later on, so failing to obtain
		  // it aborts start.
		  m_service_info = ConfigurationRepositoryFactory.getJMSServiceInfo(
										((ServiceContext)m_service_context).getCoreContext().getConfigurationHandlerFactory(),			   	
										state.getProperties(),m_MBeanServer);
		}
		catch (JMSException e) {
		  LOGGER.errorT(TRACER, "CLUSTER_EXCEPTION", "JMS dispatcher: Unable to obtain the service MBean!");
		  throw new ServiceException("JMS dispatcher: Unable to obtain the service MBean", e);
		}
		try {
		    state.registerServiceEventListener(this);
		}
		catch (ListenerAlreadyRegisteredException e) {
			throw new ServiceException(e);
		};
	
		// Container events selected by mask 192 for the component named "shell" go to a
		// ContainerEventListenerImpl that is given this frame.
		int mask = 192;
		HashSet names = new HashSet(1);
		names.add("shell");
		state.registerContainerEventListener(mask, names, new ContainerEventListenerImpl(this));
	
		// The socket must be open before the message below, so that m_socket_port holds the real
		// port. If opening fails, start aborts with ServiceException and unregisters its load
		// balancing consumer, as no stop() follows a failed start.
		try {
			openSocket(state.getProperties());
		}
		catch (ServiceException ex) {
			m_load_balance_context.unregisterConsumer(m_load_balance_id);
			throw ex;
		}
	
		// Request from the servers to send session information
		byte[] message = new byte[5];
		// Message layout: a marker byte at index 0 and the socket port as an int in bytes 1 to 4,
		// the same layout that receiveWait returns; a failed send only logs a warning and start
		// carries on.
		message[0] = (byte) 0xFE;
		Convert.writeIntToByteArr(message, 1, m_socket_port);
		try {
			m_message_context.send(0, (byte) 2, 0, message, 0, message.length);
		}
		catch (ClusterException ce) {
			LOGGER.warningT(TRACER, "CLUSTER_EXCEPTION", "JMS dispatcher: Unable to notify server nodes for the started dispatcher!");
		}
	
		try {
			// Registered last so that receiveWait, which reads m_socket_port, answers with the
			// port that is already open.
			m_message_context.registerListener(this);
		}
		catch (ListenerAlreadyRegisteredException e) {
			throw new ServiceException(e);
		}
	
	}

    /**
     * Counts the service nodes whose type is 2, for example 2 for nodes of types 2, 2 and 1. Any
     * exception is traced and the count reached so far is returned, so the result can be partial
     * or 0.
     */
    private int computeAvailableNodes(ClusterMonitor clusterMonitor) {
        int result = 0;
        try {
            ClusterElement[] clusterElements = clusterMonitor.getServiceNodes();
            for (int i = 0; i < clusterElements.length; i++) {
                ClusterElement clusterElement = clusterElements[i];
                if (clusterElement.getType() == 2) {
                    result++;
                }
            }
            return result;
        }
        catch (Exception e) {
            TRACER.warningT("JMS dispatcher: could not compute available servers , invalid clusterMonitor was supplied (?)");
            TRACER.catching(e);
        }
        return result;
    }
    
	
	/**
	 * The socket is closed first, so no new clients arrive while the existing connections are
	 * being closed; a failure to close it is only logged. After that the listeners and the
	 * balancer consumer are unregistered and a one-byte message goes to the cluster, whose send
	 * failure is also only logged.
	 */
	public void stop() {
	
		try {
			closeSocket();
		}
		catch (ServiceException ex) {
			LOGGER.error(TRACER, "STOP_SERVICE_ERROR", "JMS dispatcher: Unable to stop the service");
		};
		
		closeAllConnections();
		ServiceState state = ((ServiceContext)m_service_context).getServiceState();
		state.unregisterContainerEventListener();
		state.unregisterServiceEventListener();
		m_session_context.unregisterProcessor();
		m_message_context.unregisterListener();
		m_load_balance_context.unregisterConsumer(m_load_balance_id);
		try {
			m_message_context.send(0, (byte) 2, 0, new byte[] { (byte) 0xFF }, 0, 1);
		}
		catch (ClusterException ce) {
			LOGGER.warningT(TRACER, "CLUSTER_EXCEPTION", "JMS dispatcher: Unable to notify server nodes for the stopped dispatcher!");
		}
	
	}
	
	/**
	 * Works on a snapshot of the keys and removes each connection before closing it; an exception
	 * for one connection is traced and the loop moves on to the rest.
	 */
	private synchronized void closeAllConnections() {
		int[] keys = m_connection_registry.getAllKeys();
		for (int i = 0; i < keys.length; i++) {
			try {
				Connection connection = (Connection) m_connection_registry.remove(keys[i]);
				connection.closeConnection();
			} catch (Exception e) {
				TRACER.catching(e);
			}
		}
	}


	/**
	 * Closing first lets changeProperties move the listener to a new port. A missing "/tcp"
	 * property makes parseInt fail, and so does an unusable port; either way the port becomes -1
	 * and a ServiceException is thrown.
	 */
	private void openSocket(Properties properties) throws ServiceException {

		closeSocket();
		try {
			m_socket_port = Integer.parseInt(properties.getProperty("/tcp"));
			m_session_context.openServerSocket(m_socket_port, "");
			TRACER.infoT("JMS dispatcher: Socket on port opened.", new Object[]{new Integer(m_socket_port)});
		}
		catch (Exception ex) {
			m_socket_port = -1;
			LOGGER.error(TRACER, "SOCKET_ERROR", "JMS dispatcher: Cannot open server socket");
			throw new ServiceException(ex);
		};
	
	}
	
	/**
	 * Returns a new array copied from a snapshot of the registry values, so later registry changes
	 * do not show in it.
	 */
	public Connection[] getConnections() {
		Object[] values = m_connection_registry.getAllValues();
		Connection[] connections = new Connection[values.length];
		for (int i=0; i<values.length; i++) {
			connections[i] = (Connection)values[i];
		}
		return connections;
	}

	private void closeSocket() throws ServiceException {
	
		// The port is reset to -1 even when no socket was open, which keeps a repeated call from
		// closing anything twice.
		if (m_socket_port >= 0) {
			m_session_context.closeServerSocket(m_socket_port);
		}
		m_socket_port = -1;
	
	}

	/**
	 * Returns false if the new socket cannot be opened; by then the old socket has already been
	 * closed and m_socket_port is -1, so no port is open.
	 */
	public boolean changeProperties(Properties properties) throws IllegalArgumentException {

		try {
			openSocket(properties);
		}
		catch (ServiceException ex) {
			LOGGER.error(TRACER, "CHANGE_PROPERTIES_ERROR", "JMS dispatcher: Unable to change the dispatcher port");
			return false;
		}
		return true;
	
	}


	//Connections and connection routing
	
	public void initialize(Connection connection, ConnectionMonitor connection_monitor) {
		TRACER.infoT("A new JMS client opened a connection to the dispatcher.");
		int cluster_node_id = 0;
		ClusterElement cluster_element = null;
		//loop until load balance consumer selects suitable server node 
		do {
			// A result of 0 or less means the balancer has no node, so the client connection is
			// closed and a ServiceRuntimeException is thrown. A positive id whose participant
			// lookup gives null is retried with a new choice.
			cluster_node_id = m_load_balance_context.getLessBusyElement(m_load_balance_id);
			if (cluster_node_id <= 0) {
				connection.closeConnection();
				throw
					new ServiceRuntimeException(
						new JMSException("JMS service not available on any server node")); }
			cluster_element = m_cluster_monitor.getParticipant(cluster_node_id);
		} while (cluster_element == null);
	
		// The destination id routes the connection's traffic to the chosen node; registering the
		// connection lets fail and serviceStopped find it later.
		connection.setDestinationId(cluster_node_id);
		connection.setPrivateData(cluster_element);
		m_connection_registry.put(connection.getConnectionId(), connection);
		TRACER.debugT("Client JMS connection object initialized with server id {0}", new Object[]{new Integer(cluster_node_id)});
		
	}

	public void fail(Connection connection, ConnectionMonitor monitor) {
		TRACER.infoT("Connection between the JMS client and the dispatcher failed");
	
		try {
			// A destination id of 0 means no node should be told; serviceStopped sets 0 before
			// closing a connection, so no abort request is sent for it. Whatever happens, the
			// finally block removes the connection from the registry, clears its private data and
			// closes it.
			if (connection.getDestinationId() != 0) {
				// clear packages for the same connection
				m_packet_manager.clear(connection.getConnectionId());
				// create ConnectionAbortRequest
				Packet request = m_packet_factory.createConnectionAbortRequest(connection.getDestinationId());
				// send it to the server. 
				m_message_context.send(
					connection.getDestinationId(),
					connection.getConnectionId(),
					request.getBuffer(),
					request.getOffset(),
					request.getLength());
				// clear package
				request.clearBuffer();

				TRACER.infoT("ConnectionAbortRequest sent to the JMS server frame on the corresponding server node");
	 		}					
		} catch (JMSException jmse) {
			LOGGER.error(TRACER, "JMS_ERROR", "JMS Exception occurred: " + jmse.getMessage());
		} catch (ClusterException cExc) {
			LOGGER.error(TRACER, "CLUSTER_ERROR", "Cluster Exception occurred: " + cExc.getMessage());
		} finally {
			m_connection_registry.remove(connection.getConnectionId());
			connection.setPrivateData(null);
			connection.closeConnection();
		}
	}

	/**
	 * Always returns false, whatever connection and flag are passed.
	 */
	public boolean memoryWarning(Connection connection, ApplicationConnection application, ClientConnection client, boolean forced) {
		return false;
	}

	/**
	 * Forwards the node's reply bytes unchanged to the client over the same connection.
	 */
	public void parseReply(Connection connection, ApplicationConnection application, ClientConnection client) {
		Data data = connection.getReplyData();

		if ( TRACER.beDebug() ) {
			TRACER.debugT("JMSDispatcherFrame.parseReply message {0} offset {1} length {2} ", 
				new Object[] {data.toString(), new Integer(data.getOffset()), new Integer(data.getLength()) } );
		}

		client.send(connection, data.getBytes(), data.getOffset(), data.getLength());

		if ( TRACER.beDebug() ) {
			TRACER.debugT("JMS packet sent to the client: Connection destination : {0}  connection id {1}", 
						 new Object[] { new Integer(connection.getDestinationId()), new Integer(connection.getConnectionId())} );
		}
	}

	/**
	 * The packet manager turns the incoming data into packets; a null iterator ends the call with
	 * nothing forwarded. Each packet goes to the node through the application connection, and its
	 * buffer is cleared after sending.
	 */
	public void parseRequest(Connection connection, ApplicationConnection application, ClientConnection client) {
		connection.getRequestData();
		connection.startClientRequestReader();	
		
		Packet packet;
		
		try {
			RootIterator iterator = m_packet_manager.processData(connection);
			if (iterator == null) { 
				return;
			}
			while (!iterator.isAtEnd()) {
				packet = (Packet)iterator.next();
				application.send(connection, packet.getBuffer(), packet.getOffset(), packet.getLength());
				packet.clearBuffer();
			}
		}
		catch (ClusterException ex) {
			// On a cluster error the client receives an error response, but the connection stays
			// open.
			LOGGER.error(TRACER, "CLUSTER_EXCEPTION", ex.getMessage());   
			try {
				packet = m_packet_factory.createServerExceptionResponse(ex);
				client.send(connection, packet.getBuffer(), packet.getOffset(), packet.getLength());
				packet.clearBuffer();
			} catch (JMSException ex2) {
				LOGGER.error(TRACER, "JMS_EXCEPTION", ex2.getMessage());
	        } catch (Exception ex3) {
	        	LOGGER.error(TRACER, "CLUSTER_EXCEPTION", ex3.getMessage());
			}
		}
		catch (JMSException jex) {
			// On a JMS error the client receives an error response, the pending packet data is
			// cleared, and fail closes the connection.
			try {
				packet = m_packet_factory.createServerExceptionResponse(jex);
				client.send(connection, packet.getBuffer(), packet.getOffset(), packet.getLength());
				packet.clearBuffer();
				m_packet_manager.clear(connection.getConnectionId());
				//invoke connection.closeConnection
				fail(connection, null);
			} catch (JMSException ex2) {
				LOGGER.error(TRACER, "JMS_EXCEPTION", ex2.getMessage());
			}
			LOGGER.error(TRACER, "JMS_EXCEPTION", jex.getMessage());
		}

		if ( TRACER.beDebug() ) {
			TRACER.debugT("JMS packet sent to the server: destination id {0} connection id {1}", 
						 new Object[] { new Integer(connection.getDestinationId()), new Integer(connection.getConnectionId())} );
		}
	}


	//ServiceEventListener methods implementation


	public void serviceStarted(ClusterElement cluster_element) {
		//get lockowner for waiting&poll. the service came up on some node now
		//if there is no lockOwner then get it now and do nothing
		//otherwise the waiting-thread will get the new LockOwner
		synchronized(m_lockowner_lock)
		{
			// A lock owner that is already known is kept. If the MBean call fails the error is
			// logged and the id stays -1.
			if(m_lock_owner_id ==-1)
			{
				try    
				{
					refreshLockOwnerID();
				} catch (JMSException e)
				{
					LOGGER.error(TRACER, "JMS_EXCEPTION", e.getMessage());
				}		
			}
		}
	}


	public void serviceStopped(ClusterElement cluster_element) {
		int cluster_node_id = cluster_element.getClusterId();
		boolean wasLockOwner = false;
		//check number of server nodes still running the service
		//if there are none then don't wait
		//otherwise wait for new LockOwner and proceed if it has changed
		synchronized(m_lockowner_lock) {
			// Only a stop of the current lock owner triggers the wait, and only while at least one
			// other node still runs the service. The caller holds the lock for the whole wait,
			// which can take up to about two minutes.
			if(m_lock_owner_id == cluster_node_id) {
				wasLockOwner = true;
				int availableNodes = computeAvailableNodes(m_cluster_monitor);
				TRACER.debugT("Number of service nodes where JMS service is still running {0}", new Object[]{new Integer(availableNodes)});
				if (availableNodes > 0) { // there are other nodes running where the lockowner can migrate to
					waitForNewLockOwner(cluster_node_id);
				}
			}
		}
		
		TRACER.debugT("JMS service stopped on cluster node {0}", new Object[]{new Integer(cluster_node_id)});
		
		Object[] connections = m_connection_registry.getAllValues();
		for (int i = 0; i < connections.length; i++) {
			Connection c = (Connection)connections[i];
			// When the stopped node was the lock owner, every client connection is closed;
			// otherwise only the connections routed to that node are closed. Setting destination
			// id 0 first makes fail skip the abort request for these connections.
			if ( wasLockOwner || c.getDestinationId() == cluster_node_id) {
				TRACER.debugT("Closing JMS client connection {0}", new Object[]{new Integer(c.getConnectionId())});
				m_connection_registry.remove(c.getConnectionId());
				c.setDestinationId(0);
				c.closeConnection();
			}
		}

		synchronized(m_lockowner_lock)
		{
			// Checked again after the connections are closed: if the first wait was skipped
			// because no other node was available, the owner may still be the stopped node, and
			// this waits for it to change.
			if(m_lock_owner_id == cluster_node_id)
				waitForNewLockOwner(cluster_node_id);	
		}


	}


	//methods for lockowner
	private void refreshLockOwnerID() throws JMSException
	{
		// A JMSException from the MBean propagates to the caller, and the id is left unchanged.
		m_lock_owner_id = m_service_info.getLockOwnerClusterId();
	}
	
	/**
	 * Polls the MBean every 100 ms. With i running from 0 to 1201, that gives 1202 reads and 1201
	 * waits, about 120.1 s, before the id is set to -1. An error reading the MBean also sets -1 at
	 * once, and interrupts are ignored.
	 */
	private void waitForNewLockOwner(int oldLockOwnerID) 
	{
		//poll for a new lock owner, max wait: 2 min.
		int interval    = 100;//100 ms
		int max_attempts = 1200;//2 min		
			
		// A fresh local object that nothing else can notify, so each wait ends at its 100 ms
		// timeout unless it is interrupted.
		Object wait_lock = new Object(); 
		try    
		{
			int i;	
			//refresh lock-owner until there is a new lockownerid or the attempts are exhausted
			for (i=0; i<=max_attempts+1; i++) 
			{
				//refresh lock-owner
				refreshLockOwnerID();
				//if lockOwner has changed, then exit loop
				if (m_lock_owner_id != oldLockOwnerID) 
				{					
					return;
				}
				if(i == max_attempts+1)
				{
					// get no lock owner for 2 minutes . We have no servers up . Set dispatcher lockowner to -1
					TRACER.warningT("JMS Dispatcher: There is no new lock owner, probably there are no servers connected!");
					m_lock_owner_id = -1;
					return;
				}
				synchronized (wait_lock) {
					try {
						wait_lock.wait(interval);
					} catch (InterruptedException interrEx) {
						// ignored, polling continues
					}
				}
			}
		} //end try  
		catch (JMSException e) 
		{
			LOGGER.warningT(TRACER, "JMS_EXCEPTION", "JMS Dispatcher: Couldn't get the ServiceMBean or the lockOwner from the Bean: " + e.getMessage());
			m_lock_owner_id = -1;
		}
	} // end Method	



	public void receive(int clusterId, int messageType, byte[] body, int offset, int length) {
		// incoming cluster messages are ignored
	}

	/**
	 * Answers any synchronous cluster message with the same five-byte layout that start
	 * broadcasts, using the current port, which is -1 while the socket is closed.
	 */
	public MessageAnswer receiveWait(int clusterId, int messageType, byte[] body, int offset, int length) {
		byte[] message = new byte[5];
		message[0] = (byte)0xFE;
	
		Convert.writeIntToByteArr(message, 1, m_socket_port);
		
		return new MessageAnswer(message);
	}

}
