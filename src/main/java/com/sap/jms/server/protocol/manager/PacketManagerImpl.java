/*
 * Reassembles the byte chunks that arrive on each cluster connection into complete protocol
 * packets. A concurrent registry, keyed by connection id, holds a MultiPacket with the bytes
 * received so far for that connection. processData appends the connection's request data to that
 * entry, or copies it into a new entry. It then removes the entry, re-registers any incomplete
 * trailing packet, and returns an iterator over the packets just assembled.
 * appendDataToConnectionBuffer only accumulates bytes, and clear discards a connection's pending
 * bytes.
 */
package com.sap.jms.server.protocol.manager;

import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.frame.cluster.session.Data;
import com.sap.engine.lib.util.ConcurrentHashMapIntObject;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.protocol.MultiPacket;
import com.sap.jms.protocol.MultiPacketImpl;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketFactory;

import javax.jms.JMSException;

public class PacketManagerImpl {
	
	private PacketFactory.MemoryAllocator m_memory_allocator;
	protected ConcurrentHashMapIntObject m_packet_registry = new ConcurrentHashMapIntObject();

	public PacketManagerImpl(PacketFactory.MemoryAllocator memory_allocator, int length) {
		m_memory_allocator = memory_allocator;
		// These setters are static, so the allocator and maximum length apply to every
		// MultiPacketImpl, including those built by other managers.
		MultiPacketImpl.setMemoryAllocator(m_memory_allocator);
		MultiPacketImpl.setMaxPacketLength(length);
	}

	public RootIterator processData(Connection connection) throws JMSException {
		// get and deserialize packets
		Data data = connection.getRequestData();
		byte[] request = data.getBytes();
		int offset = data.getOffset();
		int length = data.getLength();
		connection.startClientRequestReader();
		
		int connection_id = connection.getConnectionId();
		RootIterator iterator = null;
		MultiPacket packet;
		
		// Locking on the connection keeps two chunks from the same connection from interleaving
		// the get, append, remove and re-put steps on its registry entry.
		synchronized (connection) {

			packet = (MultiPacket) m_packet_registry.get(connection_id);

			if (packet != null) {
				packet.appendBufferToPacket(request, offset, length);
			} else {
				// The chunk is copied into an allocator buffer so the registered packet does not
				// refer to the connection's request array.
				byte[] new_buffer = m_memory_allocator.malloc(length);
				System.arraycopy(request, offset, new_buffer, 0, length);
				packet = new MultiPacketImpl(new_buffer, 0, length);
				m_packet_registry.put(connection_id, packet);
			}

			// keep an incomplete trailing packet registered for the next chunk of data
			packet = (MultiPacket) m_packet_registry.remove(connection_id);
			// The entry was removed first, so when every packet is complete the connection has no
			// entry and its next chunk starts a fresh buffer.
			Packet not_complete_packet = packet.getNotCompletePacket();
			if (not_complete_packet != null) {
				m_packet_registry.put(connection_id, new MultiPacketImpl(not_complete_packet));
			}
			iterator = packet.getPacketsIterator();
			connection.dataProcessed();

		}

		return iterator;
	}

	public void appendDataToConnectionBuffer(int connection_id, byte[] request, int offset, int length) throws JMSException {
		
		MultiPacket packet = (MultiPacket) m_packet_registry.get(connection_id);

		if (packet != null) {
			packet.appendBufferToPacket(request, offset, length);
		} else {
			// Unlike processData, this path copies into a plain array rather than an allocator
			// buffer.
			byte[] new_buffer = new byte[length];
			System.arraycopy(request, offset, new_buffer, 0, length);
			packet = new MultiPacketImpl(new_buffer, 0, length);
			m_packet_registry.put(connection_id, packet);
		}
	}

	public void clear(int connection_id) throws JMSException {
		MultiPacket packet = (MultiPacket) m_packet_registry.remove(connection_id);
		if (packet != null) {
			packet.clear();
		}
	}
}
