package com.sap.jms.server.context.impl;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.BaseContext;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

/**
 * Carries one request through the containers. The response and parent stay null until set, and the
 * state starts at 0.
 */
public class MessageContextImpl extends RootContextImpl implements MessageContext {
	
	/**
	 * The service context
	 */
	BaseServiceContext m_service_context;
	
	/**
	 * The parent context
	 */
	BaseContext m_parent_context;
	
	/**
	 * The received request packet
	 */
	Packet m_request;
	
	/**
	 * The response packet
	 */
	Packet m_response;
	
	/**
	 * A state that can be used for several purposes
	 * e.g. when using the distributed depots, the message context passes via three containers:
	 * session, routing and depot. This field can be used to store some sort of information at which 
	 * state the message context is currently
	 */
	byte m_state = INITIAL;
	
	/**
	 * Default constructor
	 */
	public MessageContextImpl() {}
	
	public MessageContextImpl(Packet request) {
		m_request = request;
	}
	
	/**
	 * Initializes the JMS message context
	 * 
	 * @param service_context The service context
	 */
	public void initialize(BaseServiceContext service_context) {
		m_service_context = service_context;
	}
	
	/**
	 * Leaves the request unchanged. Use the three-argument form to set the request as well.
	 */
	public void initialize(BaseServiceContext service_context, BaseContext parent_context) {
		m_service_context = service_context;
		m_parent_context = parent_context;
	}	

	/**
	 * Initializes the JMS message context
	 * 
	 * @param service_context The service context
	 * @param parent_context The parent context
	 * @param request The request packet
	 */
	public void initialize(BaseServiceContext service_context, BaseContext parent_context, Packet request) {
		m_service_context = service_context;
		m_parent_context = parent_context;
		m_request = request;
	}
	
	/**
	 * Replaces only the request. The service and parent contexts keep their earlier values.
	 */
	public void initialize(Packet request) {
		m_request = request;
	}
	
	public final void setState(byte state) {
		m_state = state;
	}
	
	public final byte getState() {
		return m_state;
	}

	public final BaseServiceContext getServiceContext() {
		return m_service_context;
	}

	public final BaseContext getParentContext() {
		return m_parent_context;
	}

	/**
	 * A connection parent is returned as is, and a session parent is asked for its own connection.
	 * Any other parent, or none, yields null.
	 */
	public final ConnectionContext getConnectionContext() {
		if(m_parent_context instanceof ConnectionContext) {
			return (ConnectionContext)m_parent_context;
		}
		else if(m_parent_context instanceof SessionContext) {
			return ((SessionContext)m_parent_context).getConnectionContext();
		}
		return null;
	}
	
	/**
	 * Only a session parent is returned. A connection parent yields null here.
	 */
	public final SessionContext getSessionContext() {
		if(m_parent_context instanceof SessionContext) {
			return (SessionContext)m_parent_context;
		}
		return null;
	}
	
	/**
	 * Requires a parent that resolves to a connection context, as getConnectionContext returns
	 * null otherwise.
	 */
	public final SecurityContext getSecurityContext() {
		return getConnectionContext().getSecurityContext();
	}
	
	public final Packet getRequest() {
		return m_request;
	}

	public final Packet getResponse() {
		return m_response;
	}

	public void setResponse(Packet packet) {
		m_response = packet;
	}

}
