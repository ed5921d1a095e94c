package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.DestinationCreateRequest;
import com.sap.jms.protocol.notification.DestinationDeleteRequest;
import com.sap.jms.protocol.notification.DestinationNameRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerInvalidDestinationException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;

import javax.jms.JMSException;

/**
 * Handles all requests related to destinations.
 */
public class DestinationHandler extends HandlerImpl implements Handler {

	@Override
    public boolean canProcess(MessageContext message_context) throws JMSException {
		int type = message_context.getRequest().getPacketType();

		// create destination, delete destination and destination name requests
		if (   type == PacketTypes.DESTINATION_CREATE_REQUEST
			|| type == PacketTypes.DESTINATION_DELETE_REQUEST
			|| type == PacketTypes.DESTINATION_NAME_REQUEST ) {
			
			return true;
		} else {
			return false;
		}
	}

	@Override
    public Packet process(MessageContext message_context) throws JMSException {
		Packet request = message_context.getRequest();
		
		switch (request.getPacketType()) {
		case PacketTypes.DESTINATION_CREATE_REQUEST:
			return onCreateRequest(message_context);
	
		case PacketTypes.DESTINATION_DELETE_REQUEST:
			return onDeleteRequest(message_context);

		case PacketTypes.DESTINATION_NAME_REQUEST:
			return onNameRequest(message_context);
			
		default:
			throwCannotHandleRequestException(message_context);
		}

		// Never reached.
		return null;
	}

	/**
	 * Processes a <code>DestinationCreateRequest</code> and returns a
	 * <code>DestinationCreateResponse</code>. Temporary destinations are
	 * created for the current connection.
	 * 
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onCreateRequest(MessageContext message_context) throws JMSException {
		DestinationCreateRequest request = (DestinationCreateRequest)message_context.getRequest();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
		SecurityService security_service = service_context.getSecurityService();
		SecurityContext security_context = message_context.getSecurityContext();
		RegistryService registry_service = service_context.getRegistryService();

		DestinationContext destination_context = null;
		// Temporary destinations are bound to the current connection, while named destinations go
		// through the registry.
		if (request.isTemporary())  {
			// Destination is temporary
			  ConnectionContext connection_context = message_context.getConnectionContext();

			// Check access permissions within security service (type 0 is a queue)
			if (request.getType() == 0)  {
				// Each permission check runs before the matching context is created, so a denied
				// request creates nothing. Any type other than 0 is handled as a topic.
				security_service.checkCreateTemporaryQueuePermission(security_context);
				destination_context = registry_service.createTemporaryQueueContext(connection_context);
			}
			else  {
				security_service.checkCreateTemporaryTopicPermission(security_context);
				destination_context = registry_service.createTemporaryTopicContext(connection_context);
			}
		}
		else {
			// destination isn't temporary
			if (request.getType() == 0)  {
				// A named destination is checked the same way: the queue or topic permission
				// first, and creation by name afterwards.
				security_service.checkCreateQueuePermission(security_context);
			}
			else  {
				security_service.checkCreateTopicPermission(security_context);
			}

			String destination_name = request.getDestinationName();
			destination_context = registry_service.createDestinationContext(destination_name, request.getType(), true);
		}

		// destination completely created
		message_context.setState((byte) 2);

		// create response
		return m_packet_factory.createDestinationCreateResponse(request.getConnectionID(),
			destination_context.getID(), destination_context.getName() );
	}

	/**
	 * Processes a <code>DestinationDeleteRequest</code> and returns a
	 * <code>DestinationDeleteResponse</code> if the destination can be
	 * removed.
	 *
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onDeleteRequest(MessageContext message_context) throws JMSException {
		DestinationDeleteRequest request = (DestinationDeleteRequest) message_context.getRequest();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
		RegistryService registry_service = service_context.getRegistryService();
		ConnectionContext connection_context = message_context.getConnectionContext();
		
		// Get destination context from service registry or connection context
		DestinationContext destination_context = null;
		try {
			// If the registry lookup throws, the contexts held by the current connection are
			// searched for the same ID.
			destination_context = registry_service.getDestinationContext(request.getDestinationID());
		} catch (JMSException ex) { 
			if (destination_context == null) {
				destination_context = connection_context.getDestinationContext(request.getDestinationID());		
			}
		}

		// A destination found in neither place is reported with the temporary-destination close
		// error.
		if (destination_context == null) {
		  throw new JMSServerException(JMSExceptionEnum.TEMPORARY_DESTINATION_CLOSE, new Object[] { new Integer(request.getDestinationID()) });
		}

		
		// only temporary destinations are deleted here
		if (destination_context.isTemporary()) {

		  // check if temporary destination is deleted from the same connection in which it was created
			if(destination_context.getConnectionID() != connection_context.getUniqueID()) {
				// cannot be deleted from other connections.
				throw new JMSServerException(JMSExceptionEnum.TEMPORARY_DESTINATION_CLOSE, new Object[] { new Integer(request.getDestinationID()) });
			}
			// Cannot be deleted as long as consumers are using it.
			if (destination_context.getConsumersCount() > 0) {
				// A temporary destination can be deleted only from the connection that created it,
				// and only while it has no consumers.
				throw new JMSServerException(JMSExceptionEnum.TEMPORARY_DESTINATION_USE);
			}
			
			// delete the destination and unregister it from the connection
			destination_context.delete();			
			// The destination is deleted first and then unregistered from the current connection,
			// which the check above has shown to be its owner.
			connection_context.unregisterDestinationContext(destination_context);
		}

		// operation is completed.
		message_context.setState((byte) 2);

		// A non-temporary destination is left untouched but still receives a delete response.
		return m_packet_factory.createDestinationDeleteResponse(request.getConnectionID(), request.getDestinationID() );
	}

	/**
	 * Process a <code>DestinationNameRequest</code> and return the destination
	 * name.
	 * <p>
	 * If the destination is not found in the <code>RegistryService</code>, the
	 * configured destinations are searched for the given destination ID.
	 *
	 * @param message_context
	 * @return the response packet
	 * @throws JMSException
	 */
	private Packet onNameRequest(MessageContext message_context) throws JMSException {
		DestinationNameRequest request = (DestinationNameRequest)message_context.getRequest();
		ServiceContext service_context = (ServiceContext) message_context.getServiceContext();
		RegistryService registry_service = service_context.getRegistryService();

		int destination_id = request.getDestinationID();
		DestinationContext destination_context = null;
		String destination_name = null;
		try {
			// A lookup failure in the registry falls back to scanning the configured destinations
			// by ID, and the first match wins.
			destination_context = registry_service.getDestinationContext(destination_id);
			destination_name = destination_context.getName();
		}
		catch (JMSException ex) {
			// No destination found for given destination ID
			JMSServerInstanceMBean info = service_context.getConfigurationService().getInstanceInfo();
			
			// Without instance info there is nothing to scan, so the name stays null and the
			// request fails below.
			if (info != null) {
				String names[] = info.getDestinationNames();

				for (int i=0; i<names.length; i++) {
					DestinationMBean dest = info.getDestination(names[i]);
					if (dest.getID() == destination_id) {
						destination_name = dest.getName();
						break;
					}
				}
			}

			// Reached only when neither the registry nor the configuration knows the ID.
			if (destination_name == null) {
				throw new JMSServerInvalidDestinationException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] { new Integer(destination_id) });
			}
		}

		// processing finished
		message_context.setState((byte) 2);

		// The name comes from the runtime context when one exists, otherwise from the
		// configuration.
		return m_packet_factory.createDestinationNameResponse(destination_name);
	}
}

// eof DestinationHandler.java
