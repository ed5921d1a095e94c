/*
 * Handles the five connection packet types: create, close, abort, start and stop. process marks
 * the message context's state as 2 and then sends each type to its own method. Unknown types reset
 * the state to 1 and throw. The create path authenticates by certificate, or else by user name and
 * password, then attaches the service context and answers with the connection's unique ID. The
 * other paths act on the connection context held by the message context and echo the request's
 * connection ID in their responses.
 */
package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.configuration.ConnectionFactoryMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.ConnectionCloseRequest;
import com.sap.jms.protocol.notification.ConnectionCreateRequest;
import com.sap.jms.protocol.notification.ConnectionStartRequest;
import com.sap.jms.protocol.notification.ConnectionStopRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.protocol.notification.ConnectionAbortRequest;
import com.sap.jms.server.service.SecurityService;

import javax.jms.JMSException;

/**
 * Handles all JMS connection-related requests
 * like opening and closing a connection.
 */
public class ConnectionHandler extends HandlerImpl implements Handler {

	/**
	 * Returns true for exactly the five types that process has a case for, and false for any other
	 * packet type.
	 */
	@Override
    public boolean canProcess(MessageContext message_context) throws JMSException {
		int type = message_context.getRequest().getPacketType();

		// create, close, abort, start and stop connection requests
		if (   type == PacketTypes.CONNECTION_CREATE_REQUEST
			|| type == PacketTypes.CONNECTION_CLOSE_REQUEST
			|| type == PacketTypes.CONNECTION_ABORT_REQUEST
			|| type == PacketTypes.CONNECTION_START_REQUEST
			|| type == PacketTypes.CONNECTION_STOP_REQUEST) {
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
    public Packet process(MessageContext message_context) throws JMSException {
		int type = message_context.getRequest().getPacketType();
		
		// The state is set before the switch because every case returns at once, leaving no common
		// point after the switch to set it. It therefore stays 2 even if a branch throws.
		message_context.setState((byte) 2);

		switch (type) {
		case PacketTypes.CONNECTION_CREATE_REQUEST:
			return onCreateRequest(message_context);
			
		case PacketTypes.CONNECTION_CLOSE_REQUEST:
			return onCloseRequest(message_context);
			
		case PacketTypes.CONNECTION_ABORT_REQUEST:
			return onAbortRequest(message_context);

		case PacketTypes.CONNECTION_START_REQUEST:
			return onStartRequest(message_context);

		case PacketTypes.CONNECTION_STOP_REQUEST:
			return onStopRequest(message_context);
			
		default:
			// An unhandled type is put back to state 1 before the exception, so it is not left
			// marked as processed.
			message_context.setState((byte) 1);
			throwCannotHandleRequestException(message_context);
		}

		// Never reached
		return null;
	}

	/**
	 * Processes a <code>ConnectionCreateRequest</code> and returns a
	 * <code>ConnectionCreateResponse</code>
	 *
	 * @param  message_context
	 * @return                 the response packet
	 * @throws JMSException
	 */
	private Packet onCreateRequest(MessageContext message_context) throws JMSException {
		ConnectionCreateRequest request = (ConnectionCreateRequest) message_context.getRequest();
		SecurityService security_service = message_context.getServiceContext().getSecurityService();
		ConnectionContext connection_context = message_context.getConnectionContext();
		byte[] certificate = request.getCertificate();
		
		// A certificate takes precedence, and any user name or password in the request is then
		// ignored.
		if (certificate != null)  {
			connection_context.setSecurityContext(security_service.checkAuthentication(certificate));
		}
		else {
			String username = request.getUsername();
			String password = request.getPassword();
			
			// An empty user name falls back to the user configured for the connection factory
			// named in the request. That user is authenticated with a null password.
			if (username.equals(""))  {
				String factory_name = request.getFactoryName();
				JMSServerInstanceMBean info = message_context.getServiceContext().getConfigurationService().getInstanceInfo();
				ConnectionFactoryMBean factory = info.getConnectionFactory(factory_name);
				username = factory.getUserName();
				password = null;
			}

			// The security context returned by authentication becomes the connection's security
			// context. If authentication throws, none of the steps below run.
			connection_context.setSecurityContext(security_service.checkAuthentication(username, password));
		}

		// This line is reached only after authentication has succeeded.
		connection_context.setServiceContext(message_context.getServiceContext());

		// The response carries the ID assigned to the connection context, not an ID taken from the
		// request.
		return m_packet_factory.createConnectionCreateResponse(connection_context.getUniqueID());
	}
	
	/**
	 * Processes a <code>ConnectionCloseRequest</code> and closes the connection given by the connection id.
	 *
	 * @param  message_context
	 * @return                 the response packet
	 * @throws JMSException
	 */
	private Packet onCloseRequest(MessageContext message_context) throws JMSException {
		ConnectionCloseRequest request = (ConnectionCloseRequest) message_context.getRequest();
		ConnectionContext connection_context = message_context.getConnectionContext();

		// The connection closed is the one bound to the message context, not one looked up by the
		// request's connection ID, which is only echoed back.
		connection_context.close();

		return m_packet_factory.createConnectionCloseResponse(request.getConnectionID());
	}

	/**
	 * Processes a <code>ConnectionAbortRequest</code>, aborts and then closes the connection given by the connection id.
	 *
	 * @param  message_context
	 * @return                 the response packet
	 * @throws JMSException
	 */
	private Packet onAbortRequest(MessageContext message_context) throws JMSException {
		ConnectionAbortRequest request = (ConnectionAbortRequest) message_context.getRequest();
		ConnectionContext connection_context = message_context.getConnectionContext();

		// Abort runs before close, and the response reuses the close response type with the
		// request's connection ID.
		connection_context.abort();
		connection_context.close();

		return m_packet_factory.createConnectionCloseResponse(request.getConnectionID());
	}

	/**
	 * Processes a <code>ConnectionStartRequest</code> and starts the connection.
	 *
	 * @param  message_context
	 * @return                 the response packet
	 * @throws JMSException
	 */
	private Packet onStartRequest(MessageContext message_context) throws JMSException {
		ConnectionStartRequest request = (ConnectionStartRequest) message_context.getRequest();
		ConnectionContext connection_context = message_context.getConnectionContext();

		// Starts the message context's connection; the request supplies only the ID echoed in the
		// response.
		connection_context.start();

		return m_packet_factory.createConnectionStartResponse(request.getConnectionID());
	}
	
	/**
	 * Processes a <code>ConnectionStopRequest</code> and stops the connection.
	 *
	 * @param  message_context
	 * @return                 the response packet
	 * @throws JMSException
	 */
	private Packet onStopRequest(MessageContext message_context) throws JMSException {
		ConnectionStopRequest request = (ConnectionStopRequest) message_context.getRequest();
		ConnectionContext connection_context = message_context.getConnectionContext();

		// Stops the message context's connection; as with start, the request's ID is used only in
		// the response.
		connection_context.stop();

		return m_packet_factory.createConnectionStopResponse(request.getConnectionID());
	}
}

// eof ConnectionHandler.java
