/*
 * Defines the InternalMessageResponse packet: its type id, a static block that records its name in
 * the shared PACKET_NAMES table when the class loads, and constructors that build a new packet or
 * wrap an existing buffer.
 */
package com.sap.jms.server.protocol.message;

import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class InternalMessageResponse extends PacketImpl implements PacketTypes {
	public static final byte TYPE_ID = INTERNAL_MESSAGE_RESPONSE;
	static {
		PacketTypesImpl.PACKET_NAMES.put(TYPE_ID, "InternalMessageResponse");
	}

	public InternalMessageResponse() throws JMSException {
		super(TYPE_ID, -9);
	}

	public InternalMessageResponse(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

}
