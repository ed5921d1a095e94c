package com.sap.jms.server.routingcontainer;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketWithConsumerID;
import com.sap.jms.protocol.PacketWithSessionID;
import com.sap.jms.protocol.notification.ServerExceptionResponse;
import com.sap.jms.server.BaseContainer;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.routingcontainer.context.impl.ServiceContextImpl;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.sessioncontainer.context.CommonContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

/**
 * routing container, the callback class of JMS server, and local components should uses this class to call the
 * service, it separates local components with the external environment(service), local components like
 * session cantainer, it is responsible for manage and provide the infomation about local components, the
 * component not request any service directly, instead it should request the service from below functions.
 */

public class RoutingContainer extends BaseContainer {
	/**
	 * server container
	 */
    JMSServerContainer m_server_container;
    
    /**
     * receiver to handle message from session container ( normal processing )
     */
    RoutingReceiver m_session_container_receiver;
    
    /**
     * receiver to handle message from destination container  ( send to destination )
     */
    RoutingReceiver m_destination_container_receiver;
    
    /**
     * registry service
     */
    RegistryService m_registry_service;
    
    /**
     * Constructor
     * @param server_container container that references this container
     * @param server_instance 
     * @param service_context
     * @param session_receiver receiver for session container
     * @param destination_receiver receiver for destination container
     */
    public RoutingContainer( JMSServerContainer server_container, JMSServerInstance server_instance, 
    		BaseServiceContext service_context,                        
                             RoutingReceiver session_receiver,
    		                 RoutingReceiver destination_receiver ) {
        super( server_instance );
        m_server_container = server_container;
        // Wrap first: the registry service on the next line is taken from the wrapper, not from
        // the context passed in.
        m_service_context = new ServiceContextImpl( service_context );
        m_registry_service = m_service_context.getRegistryService();
        m_session_container_receiver = session_receiver;
        m_destination_container_receiver = destination_receiver;
    }
        
    /**
     * create message context
     * @param service_context
     * @param connection_context
     * @param packet
     * @return created message context
     * @throws JMSException
     */
    private MessageContextImpl createMessageContext( BaseServiceContext service_context, ConnectionContext connection_context, Packet packet) throws JMSException {
    	// create message context
    	MessageContextImpl message_context = new MessageContextImpl( packet ); 
    	return setupMessageContext( message_context, service_context, connection_context ); 
    }
    
    /**
     * setup message context
     * @param message_context
     * @param service_context
     * @param connection_context
     * @return setup complete context
     * @throws JMSException
     */
    private final MessageContextImpl setupMessageContext( MessageContext message_context, BaseServiceContext service_context, ConnectionContext connection_context ) throws JMSException {
        // Assumes every MessageContext routed here is a MessageContextImpl; any other
        // implementation fails with ClassCastException.
        MessageContextImpl mc = (MessageContextImpl)message_context;
        SessionContext session_context = message_context.getSessionContext();
        // Callers that pass null fall back to the connection already held by the message context,
        // which may itself be null.
        if( connection_context == null ) {
        	connection_context = message_context.getConnectionContext(); 
        }
        
        // An existing session context is kept, and only the service context is rebound.
        if( session_context != null ) {
        	// has session context
        	mc.initialize( service_context );
        }
        else {
            // The response is preferred over the request, so a packet routed back as a response
            // supplies the session or consumer id.
            Packet packet = message_context.getResponse();
            if( packet == null ) {
                packet = message_context.getRequest();
            }
            // Looking up a session by id needs a connection. An unknown session id still
            // initializes with the connection alone.
            if(  connection_context != null && packet instanceof PacketWithSessionID ) {
                // set session context inside the message context
                int session_id = ((PacketWithSessionID)packet).getSessionID();
                session_context = connection_context.getSessionContext( session_id );
                if( session_context != null ) {
                	mc.initialize( service_context, session_context );
                }
                else { // no session context
                	mc.initialize( service_context, connection_context );
                }
            }
            else if( packet instanceof PacketWithConsumerID ){
            	// this would be stateless session
            	long consumer_id = ((PacketWithConsumerID)packet).getConsumerID();
            	// Consumers are checked first, then browsers, under the same id.
            	CommonContext consumer_context = m_registry_service.getConsumerContext( consumer_id );
            	if( consumer_context == null ) {
            		// maybe it is a browser context
            		consumer_context = m_registry_service.getBrowserContext( consumer_id );
            	}
            	// A found consumer or browser supplies its session. Otherwise only the connection
            	// is bound, and it may be null.
            	if( consumer_context != null ) {
            		session_context = consumer_context.getSessionContext();
            		mc.initialize( service_context, session_context );
            	}
            	else { // no consumer context
            		mc.initialize( service_context, connection_context );
            	}
            }
            else {
                mc.initialize( service_context, connection_context );
            }
        }
        return mc;
    }

    // Apis used by session container
    
    /**
     * send work completion notification to dispatcher
     * @param message_context work message context
     * @throws JMSException
     */
    public void sendToDispatcher( MessageContext message_context ) throws JMSException {
        ConnectionContext connection_context = message_context.getConnectionContext();
        Packet packet = message_context.getResponse();
        m_server_container.sendToDispatcher(connection_context, packet);
    }

    /**
     * send destination work request to destination container, and then wait for completion
     * @param destination_context context that associated with the destination
     * @param message_context work message context
     * @throws JMSException
     */
    public void sendToDestinationContainerSynchronously( DestinationContext destination_context, MessageContext message_context ) throws JMSException {
        // true allows one retry after the destination refreshes its cluster node id.
        ConnectionContext connection_context = getConnectionContext(destination_context, true);
        
        Packet response;
        // null means the destination is on this node. The call runs in this thread with the
        // destination container's service context, and the caller's context is put back
        // afterwards.
        if( connection_context == null ) {
        	// local calling
        	BaseServiceContext old_service_context = message_context.getServiceContext();
        	BaseServiceContext new_service_context = m_destination_container_receiver.getServiceContext();
        	// rebind
        	((MessageContextImpl)message_context).initialize( new_service_context );
        	// The receiver is expected to store the response on message_context, because it is
        	// read below.
        	m_destination_container_receiver.receiveFromRouterSynchronously( message_context );
            // restore
        	((MessageContextImpl)message_context).initialize( old_service_context );
        }
        else {
            response = m_server_container.sendToRemoteDestinationContainerSynchronously( connection_context, message_context.getRequest() );
            message_context.setResponse( response );
        }
        response = message_context.getResponse();
        // Exception responses are rethrown before the null check. A missing response becomes
        // DESTINATION_CONTAINER_NO_RESPONSE.
        if( response instanceof ServerExceptionResponse ) {
            // process error here
            throw ( (ServerExceptionResponse)response ).getException();
        }
        if( response == null ) {
        	// handling the exception situation
        	throw new JMSServerException( JMSExceptionEnum.DESTINATION_CONTAINER_NO_RESPONSE );
        }
        return;
    }

    /**
     * send destination work request to destination container, then there is a callback function
     * that will be called by destination container when reponse is ready.
     * @param destination_context context that associated with the destination
     * @param message_context work message context
     * @throws JMSException
     */
    public void sendToDestinationContainerAsynchronously( DestinationContext destination_context, MessageContext message_context ) throws JMSException {
        ConnectionContext connection_context = getConnectionContext( destination_context, true );
        if( connection_context == null ) {
            // self
        	BaseServiceContext old_service_context = message_context.getServiceContext();
        	BaseServiceContext new_service_context = m_destination_container_receiver.getServiceContext();
        	// rebind
        	((MessageContextImpl)message_context).initialize( new_service_context );
        	// No response check here: completion arrives later through the receiver's callback
        	// path.
        	m_destination_container_receiver.receiveFromRouterAsynchronously( message_context );
        	// restore 
        	((MessageContextImpl)message_context).initialize( old_service_context );
        }
        else {
            // Only the request packet crosses to the remote node.
            m_server_container.sendToRemoteDestinationContainerAsynchronously( connection_context, message_context.getRequest() );
        }
        return;
    }
    
    /**
     * send session work request to session container, and then wait for completion
     * @param message_context session work message context
     * @throws JMSException
     */
    public void sendToSessionContainerSynchronously( MessageContext message_context ) throws JMSException {
        // The node comes from the consumer id in the response, or in the request if there is no
        // response. A packet without a consumer id throws.
        ConnectionContext connection_context = getConnectionContext( message_context  );
        Packet response;
        if( connection_context == null ) {
            // This must be calling response from destination container
        	// the return request is always as processed for fulfillment
        	BaseServiceContext new_service_context = m_session_container_receiver.getServiceContext();
        	// re-bind, always rebind should not do anything if it not matter
        	setupMessageContext( message_context, new_service_context, null );
        	// The synchronous receiver puts the response checked below on message_context.
        	m_session_container_receiver.receiveFromRouterSynchronously( message_context );
        }
        else {
        	// remote request 
        	Packet packet = message_context.getRequest();
        	// The remote path sends the request first and uses the response only when there is no
        	// request. This is the reverse of the order used to pick the node.
        	if( packet == null ) {
        		packet = message_context.getResponse();
        	}
            // The remote reply replaces the response on message_context and is checked for errors
            // below.
            response = m_server_container.sendToRemoteSessionContainerSynchronously( connection_context, packet );            
            // set call context
            message_context.setResponse( response );
        }
        response = message_context.getResponse();
        if( response instanceof ServerExceptionResponse ) {
            // process error here
            throw ( (ServerExceptionResponse)response ).getException();
        }
        if( response == null ) {
        	// handling the exception situation
        	throw new JMSServerException( JMSExceptionEnum.SESSION_CONTAINER_NO_RESPONSE );
        }
        return;
    }
    
    /**
     * send work request to session container, and then there is a callback function
     * that will be called by session container when completion notification is ready.
     * @param message_context work message context
     * @throws JMSException
     */
    public void sendToSessionContainerAsynchronously( MessageContext message_context ) throws JMSException {
        ConnectionContext connection_context = getConnectionContext( message_context );
        if( connection_context == null ) {
        	BaseServiceContext new_service_context = m_session_container_receiver.getServiceContext();
        	// re-bind
        	setupMessageContext( message_context, new_service_context, null );
        	m_session_container_receiver.receiveFromRouterAsynchronously( message_context );
        }
        else {
        	// remote request 
        	Packet packet = message_context.getRequest();
        	if( packet == null ) {
        		packet = message_context.getResponse();
        	}
            m_server_container.sendToRemoteSessionContainerAsynchronously( connection_context, packet );
        }
        return;
    }

    // callback APIs used by dispatcher
    
    /**
     * receive fresh message from dispatcher which will then be dispatched into session container
     * @param connection_context
     * @param packet
     * @throws JMSException
     */
    public void receiveFromDispatcher( ConnectionContext connection_context, Packet packet ) throws JMSException {
        // direct go to session and destination containers cluster dispatching section
        BaseServiceContext service_context = m_session_container_receiver.getServiceContext();
        // The dispatcher's connection is passed so a session id in the packet can be resolved to
        // its session context.
        MessageContextImpl message_context = createMessageContext( service_context, connection_context, packet );
        m_session_container_receiver.receiveFromDispatcher( message_context );
    }

    // Callback APIs used by server container
    
    /**
     * receive message that needs to be sent to destination synchronously
     * @param connection_context session container's connection context.
     * @param request
     * @throws JMSException
     */
    public final Packet receiveFromRemoteSessionContainerSynchronously( ConnectionContext connection_context, Packet request ) throws JMSException {
        // received some destination work
    	BaseServiceContext service_context = m_destination_container_receiver.getServiceContext();
    	// The response is whatever the destination container's receiver stored; it may be null.
    	MessageContext message_context = createMessageContext( service_context, connection_context, request );
        m_destination_container_receiver.receiveFromRouterSynchronously( message_context );
        return message_context.getResponse();
    }

    /**
     * receive message that need to be sent to remote destination asynchronously
     * @param connection_context session container's connection context.
     * @param request
     * @throws JMSException
     */
    public final void receiveFromRemoteSessionContainerAsynchronously( ConnectionContext connection_context, Packet request ) throws JMSException {
    	BaseServiceContext service_context = m_destination_container_receiver.getServiceContext();
    	MessageContext message_context = createMessageContext( service_context, connection_context, request );
        m_destination_container_receiver.receiveFromRouterAsynchronously( message_context );
    }

    /**
     * receive message from remote destination container after message processing, then wait
     * for the completion
     * @param connection_context destination container's connection context
     * @param request
     * @throws JMSException
     */
    public final Packet receiveFromRemoteDestinationContainerSynchronously( ConnectionContext connection_context, Packet request ) throws JMSException {
        // received response from destination
        BaseServiceContext service_context = m_session_container_receiver.getServiceContext();
        // null connection makes setup take it from the message context. Setup runs while the
        // packet is still the request, then the packet is moved to the response slot, since it
        // carries the destination's reply.
        MessageContextImpl message_context = createMessageContext( service_context, null, request );
        message_context.setResponse( request );
        message_context.initialize( (Packet)null );
        m_session_container_receiver.receiveFromRouterSynchronously( message_context );
        return message_context.getResponse();
    }

    /**
     * receive message from remote destination container after message processing, then there is 
     * callback function call after the task is completed
     * @param connection_context destination container's connection context
     * @param request
     * @throws JMSException
     */
    public final void receiveFromRemoteDestinationContainerAsynchronously( ConnectionContext connection_context, Packet request ) throws JMSException {
    	BaseServiceContext service_context = m_session_container_receiver.getServiceContext();
    	// Same order as the synchronous variant: set up from the packet as request, then treat it
    	// as the response.
    	MessageContextImpl message_context = createMessageContext( service_context, null, request );
    	// received response from destination
    	message_context.setResponse( request );
    	message_context.initialize( (Packet)null );
        m_session_container_receiver.receiveFromRouterAsynchronously( message_context );
    }

    // Functions used inside routing container
    
    /**
     * get connection context
     * @param destination_context
     * @return connection context, null would indicate local process
     * @throws JMSException
     */
    private final ConnectionContext getConnectionContext( DestinationContext destination_context ) throws JMSException { 
		// Node id 0 counts as local, as does this node's own id.
		int cluster_node_id = destination_context.getClusterNodeID(); 
		ConnectionContext c;
		if (cluster_node_id != 0 &&
			cluster_node_id != m_service_context.getClusterNodeID()) {
		    //If not local destination, get remote connection
		    c = m_registry_service.getConnectionContext(cluster_node_id);
		    // A remote node without a registered connection raises CANNOT_CONNECTION_CONTEXT with
		    // the node id. The retrying overload catches this.
		    if (c == null) {
			//Cannot find connection to the remote node
			throw new JMSServerException(
			    JMSExceptionEnum.CANNOT_CONNECTION_CONTEXT, 
			    new Object[] {
				new Integer(cluster_node_id)
			    });
		    }
		    return c;
		} else {
		    //Local node, no connection
		    return null;
		}
    }

    /**
     * get connection context
     * @param destination_context
     * @param should_retry
     * @return connection context, null would indicate local process
     * @throws JMSException if failed for connection retrying.
     */
    private final ConnectionContext getConnectionContext( DestinationContext destination_context, boolean should_retry ) throws JMSException {
    	try {
    		// At most one retry. Any JMSException from the first attempt triggers updateClusterID
    		// and a second lookup, and a failure there propagates.
    		return getConnectionContext(destination_context);
    	} catch(JMSException e) {
            if (should_retry) {
            	destination_context.updateClusterID();	
            	return getConnectionContext(destination_context);
            }
            else {
            	throw e;
            }
    	}    	
    }
    
    /**
     * get session container request connection context
     * @param message_context
     * @return connection context
     * @throws JMSException
     */
    private final ConnectionContext getConnectionContext( MessageContext message_context ) throws JMSException { 
        ConnectionContext connection_context = null; 
        Packet packet = message_context.getResponse();
        if( packet == null ) {
        	packet = message_context.getRequest();
        }
        if( packet instanceof PacketWithConsumerID ) {
        	long consumer_id = ((PacketWithConsumerID)packet).getConsumerID();
            // the upper 32 bits of the consumer id hold the cluster node id
            int cluster_node_id = (int)((consumer_id >> 32) & ~0L );
            // Unlike the destination lookup, node id 0 is not treated as local here.
            if ( cluster_node_id == m_service_context.getClusterNodeID() ) { 
                // no connection context, indicate local node calling.
                connection_context = null;
            }
            else {
                connection_context = m_registry_service.getConnectionContext( cluster_node_id );
                if( connection_context == null ) {
                	throw new JMSServerException( JMSExceptionEnum.CANNOT_CONNECTION_CONTEXT, new Object [] { new Integer( cluster_node_id ) } );
                }
            }
            // null tells the callers to deliver to the local session container receiver.
            return connection_context;
        }
        else {
        	// not a instance of PacketWithConsumerID
        	throw new JMSServerException( JMSExceptionEnum.PACKET_NO_INSTANCE_PACKETWITHCONSUMERID );
        }
    }
    
    /**
     * Stop the instance
     */
    public void stop() {
    	// Calls made after stop fail on these cleared fields. m_registry_service is not cleared.
    	m_service_context = null;
    	m_server_instance = null;
    	m_server_container = null;
    	m_session_container_receiver = null;
    	m_destination_container_receiver = null;
    }
}
