/*
 * Server-side form of a message a client sent, held as an item in the queuing engine. It wraps the
 * inherited packet buffer and caches fields parsed from it in readFromBuffer: expiration,
 * destination, persistence, priority, size and header size. setBuffer and several getters run
 * readFromBuffer when their cache still holds the unread marker. The class also keeps queue
 * bookkeeping: list and priority-queue neighbour links, a pCounter that combines priority and
 * sequence number for compareTo, reference, processed, acknowledge and delivery counters, and
 * durable subscriber ids encoded as 4-byte ints. attachBody and detachBody grow or shrink the
 * buffer at the header/body boundary so the body can be dropped and restored.
 */
package com.sap.jms.server.protocol.message;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.base.NextItem;
import com.sap.engine.lib.util.base.PrevItem;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.util.PriorityQueueItem;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * MessageRequest object represents the message send by the JMS client to the
 * server
 */
public class MessageRequest extends com.sap.jms.protocol.message.MessageRequest implements MessageItem {
	private static final Location tracer = Location.getLocation("com.sap.jms.server.protocol.message.MessageRequest");
	private static final Category logger = Category.getCategory("/System/Server");
	
	/**
	 * Added to every size figure, so a message with an empty buffer still counts 30 and a 500-byte
	 * buffer counts 530.
	 */
	public static final int HOLLOW_SIZE = 30;
	private PriorityQueueItem nextItem = null;
	private PriorityQueueItem prevItem = null;
	private NextItem ni = null;
	private PrevItem pi = null;
	/**
	 * Built by QueuingEngineCommonImpl.getPCounter from priority and sequence number; getCounter
	 * recovers the number from it.
	 */
	private long pCounter = 0;
	private int headerSize = 0;
	private boolean isBig = false;
	private boolean isBigHeader = false;
	private boolean isPersistent = true;
	/**
	 * A value of -1 here and in the next three fields marks "not read yet", which makes the
	 * matching getter call readFromBuffer.
	 */
	private long expiration = -1;
	private int destinationId = -1;
	private int priority = -1;
	private int size = -1;
	private int referencesCount = 0;
	private int processedCount = 0;
	private int acknowledgeCount = 0;
	private boolean locked = false;
	private long masterQueueTimestamp = 0;
	
	/**
	 * Full message length taken from the packet's length field; isLoaded compares the bytes
	 * actually held against it.
	 */
	private int m_total_size = 0;

	// message receive delivery count
	private int deliveryCount = 0;
	/**
	 * Null when the message has no durable subscribers; the setters never store an empty map.
	 */
	private HashMapIntInt m_durable_subscribers = null;
	private boolean redeliveredFlag = false;
	private boolean undeliverable = false;
	private boolean isStoredInDB = false;
	
	
	public static int getTotalSize(byte[] buffer, int offset) {
		return PacketImpl.getIntInternal(buffer, offset + POS_LENGTH);
	}
	
	/**
	 * When the body-offset field is 0 the message has no separate body, so the whole length counts
	 * as header: offset 120 gives 120, while offset 0 with length 300 gives 300.
	 */
	public static int getHeaderSize(byte[] buffer, int offset) {
		// read getMessageBodyOffset
		int body_offset = PacketImpl.getIntInternal(buffer, offset + HEADER_SIZE + POS_BODY_OFFSET);
		if (body_offset != 0) return body_offset;
		
		return PacketImpl.getIntInternal(buffer, offset + POS_LENGTH);
	}

	public MessageRequest() {
		super();
	}

	public MessageRequest(byte[] messageBytes, int offset, int length) throws BufferUnderflowException {
		super(messageBytes, offset, length);
		m_total_size = getTotalSize(messageBytes, offset);
		readFromBuffer();
	}
	
	public MessageRequest(byte type_id, int packet_size, int session_id) throws JMSException {
		super(type_id, packet_size, 0L, session_id);
	}

	/**
	 * Rebuilds a stored item. setBuffer reads the total size before the length field is
	 * overwritten, so a 200-byte header-only buffer of a 1000-byte message keeps total 1000 and
	 * isLoaded stays false. The explicit priority and size then replace the values readFromBuffer
	 * parsed, and a size of 1000 is recorded as 1030.
	 */
	public MessageRequest(byte[] buffer, int offset, int length, int priority, long number, long timestamp, int size, boolean isBig, boolean isPersistent) {
		super();
		if (buffer != null) {
			setBuffer(buffer, offset, length);
			m_total_size = getTotalSize(buffer, offset);
			// 1 set length
			PacketImpl.setIntInternal(m_buffer, m_start + POS_LENGTH, length);
		}
		this.priority = priority;
		pCounter = QueuingEngineCommonImpl.getPCounter(priority, number);
		this.size = size + HOLLOW_SIZE;
		this.isBig = isBig;
		this.isPersistent = isPersistent;
	}

	
	public NextItem getNext() {
	    return ni;
	}

	public void setNext(NextItem ni) {
	    this.ni = ni;
	}

	public PrevItem getPrev() {
	    return pi;
	}

	public void setPrev(PrevItem pi) {
	    this.pi = pi;
	}

	public PriorityQueueItem getNextPriorityQueueItem() {
		return nextItem;
	}

	public void setNextPriorityQueueItem(PriorityQueueItem nextItem) {
		this.nextItem = nextItem;
	}

	public PriorityQueueItem getPreviousPriorityQueueItem() {
		return prevItem;
	}

	public void setPreviousPriorityQueueItem(PriorityQueueItem previousItem) {
		this.prevItem = previousItem;
	}
	
	public void clearPriorityQueueItemPointers() {
		this.nextItem = null;
		this.prevItem = null;
	}

	/**
	 * If the buffer is too short, the priority is cached as 0 and no further read is tried.
	 */
	public int getPriority() {
		if (priority == -1) {
			try {
				readFromBuffer();
			} catch (BufferUnderflowException e) {
				priority = 0;
			}
		}
		return priority;
	}

	public long getPCounter() {
		return pCounter;
	}
	
	public long getCounter() {
		return QueuingEngineCommonImpl.getCounter(pCounter);
	}
	
	public void setPCounter(long pCounter) {
		this.pCounter = pCounter;
	}

	public void setHeader(byte[] header) {
		setHeader(header, false);
	}
	
	/**
	 * With isIntoBuffer false the message is left unchanged; with true the whole array becomes the
	 * buffer through setBuffer, which also refreshes the cached fields.
	 */
	public void setHeader(byte[] header, boolean isIntoBuffer) {
		if (isIntoBuffer) {
			setBuffer(header, 0, header.length);
		}
	}

	
	/**
	 * Returns the backing array itself, whose message may begin at m_start rather than index 0,
	 * after calling flush on it.
	 */
	public byte[] getMessageBytes() throws JMSException {
		if (m_buffer != null) {
			flush();
		}
		return m_buffer;
	}
	
	/**
	 * setBuffer captures the total size before the length field is set to the given length, and
	 * size becomes length plus 30. A parse failure is only logged, so the cached fields may be
	 * left from earlier reads.
	 */
	public void setMessageBytes(byte[] messageBytes, int offset, int length) {
		setBuffer(messageBytes, offset, length);
		size = length + HOLLOW_SIZE;
		// 1 set length
		PacketImpl.setIntInternal(m_buffer, m_start + POS_LENGTH, length);
		setHeader(null);
		try {
			readFromBuffer();
		} catch (BufferUnderflowException e) {
			logger.warningT(tracer, "setMessageBytes", "Exception was thrown " + e.getMessage());
			LoggingHelper.traceThrowable(Severity.WARNING, tracer, "setMessageBytes", e);
		}
	}
	
	
	
	/**
	 * Restores the body of a message whose header is already held. A body offset of 0 means there
	 * is no separate body, so nothing happens. The checks require offset and length to lie inside
	 * the array, at least 4 bytes for the total-size field, and room for the body below the total
	 * size. For example, with a 200-byte header, a total of 1000 and a length of 800, a 1000-byte
	 * buffer is allocated, the header is copied to 0..199 and the body is written at 200..999.
	 */
	public void attachBody(byte[] buffer, int offset, int length) throws JMSException {
		// get body offset
		int body_offset = getMessageBodyOffset();
		
		if (body_offset == 0) return;
		
		if (offset < 0 || length < 0 || offset > buffer.length - length || buffer.length - offset < 4) {
			throw new JMSException("Invalid message body length: " + length);
		}
		
		// calculate and increase
		int total_size = MessageRequest.getTotalSize(buffer, offset);
		if (body_offset < 0 || total_size < body_offset || total_size - body_offset < length) {
			throw new JMSException("Invalid message total size: " + total_size);
		}
		m_total_size = total_size;
		int oldSize = getLength();
		if (oldSize < m_total_size) {
			byte[] old_buffer = m_buffer;
			m_buffer = PacketImpl.MEMORY_ALLOCATOR.malloc(m_total_size);
			System.arraycopy(old_buffer, m_start, m_buffer, 0, oldSize);
			m_start = 0;
			m_end = m_buffer.length;
			m_payload_start = HEADER_SIZE;
			m_position = m_payload_start;
			size = m_end + HOLLOW_SIZE;
			// The old array goes back to the allocator, so nothing may keep using it after this
			// call.
			PacketImpl.MEMORY_ALLOCATOR.free(old_buffer);
		}
		
		System.arraycopy(buffer, offset, m_buffer, m_start + body_offset, length);
	}

	/**
	 * Keeps only the first body-offset bytes, the header, and frees the old array. m_total_size is
	 * unchanged, so isLoaded reports false afterwards whenever the body was non-empty.
	 */
	public void detachBody() throws JMSException {
		byte[] old_buffer = m_buffer;
		
		// calculate new size
		int newSize = getMessageBodyOffset();
		
		if (newSize == 0) return;
		
		m_buffer = PacketImpl.MEMORY_ALLOCATOR.malloc(newSize);
		System.arraycopy(old_buffer, m_start, m_buffer, 0, newSize);
		m_start = 0;
		m_end = newSize;
		m_payload_start = HEADER_SIZE;
		m_position = m_payload_start;
		size = newSize + HOLLOW_SIZE;
		PacketImpl.MEMORY_ALLOCATOR.free(old_buffer);
	}
	
	/**
	 * After clearing, only the fixed 30 counts toward the size.
	 */
	public void clearPayload() {
		clearBuffer();
		size = HOLLOW_SIZE;
	}
	
	public boolean isBig() {
		return isBig;
	}

	public void setBig(boolean isBig) {
		this.isBig = isBig;
	}
	
	public boolean isPersistent() {
		return isPersistent;
	}

	/**
	 * Unlike getPriority and getSize, a short buffer here raises BufferUnderflowException instead
	 * of caching a fallback.
	 */
	public long getExpiration() throws BufferUnderflowException {
		if (expiration == -1) {
			readFromBuffer();
		}
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
	
	public int getDestinationID() throws BufferUnderflowException {
		if (destinationId == -1) {
			readFromBuffer();
		}
		return destinationId;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void setRedeliveredFlag(boolean redeliveredFlag) {
		this.redeliveredFlag = redeliveredFlag;
	}
	
	public boolean getRedeliveredFlag() {
		return redeliveredFlag;
	}
	
	public void setUndeliverable(boolean undeliverable) {
		this.undeliverable = undeliverable;
	}
	
	public boolean isUndeliverable() {
		return undeliverable;
	}
	
	public void incrementProcessedCount() {
		processedCount++;
	}

	public void decrementProcessedCount() {
		processedCount--;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public int getAcknowledgeCount() {
		return acknowledgeCount;
	}

	public void incrementAcknowledgeCount() {
		acknowledgeCount++;
	}

	/**
	 * A short buffer caches 0 here rather than the usual buffer length plus 30.
	 */
	public int getSize() {
		if (size == -1) {
			try {
				readFromBuffer();
			} catch (BufferUnderflowException e) {
				size = 0;
			}
		}
		return size;
	}
	
	public int getHollowSize() {
	    return HOLLOW_SIZE;
	}

	
	/**
	 * 0 serves as the unread marker; the value is read from the buffer on first use.
	 */
	public int getHeaderSize() {
		if (headerSize == 0) {
			headerSize = getHeaderSize(m_buffer, m_start);
		}
		return headerSize;
	}
	
	public boolean isBigHeader() {
		return isBigHeader;
	}

	public void setIsBigHeader(boolean isBigHeader) {
		this.isBigHeader = isBigHeader;
	}

	/**
	 * The destination id is read only while it is still -1, so an id that is already set is kept.
	 * The other fields are re-read on every call, and size covers the buffer length: m_start 10
	 * and m_end 510 give 530.
	 */
	public void readFromBuffer() throws BufferUnderflowException {
		expiration = getJMSExpiration();

		if (destinationId == -1) {
			destinationId = super.getDestinationID();
		}
	      
		// persistent if deliverymode is 2 otherwise don't
		isPersistent = (getJMSDeliveryMode() == DeliveryMode.PERSISTENT);

		priority = getJMSPriority();
		
		size = m_end - m_start + HOLLOW_SIZE;

		headerSize = getHeaderSize(m_buffer, m_start);
	}

	
	/**
	 * Overridden so every buffer change refreshes m_total_size and the cached fields; an underflow
	 * is only logged.
	 */
	public void setBuffer(byte[] buffer, int start, int capacity) {
		super.setBuffer(buffer, start, capacity);
		m_total_size = getTotalSize(buffer, start);
		try {
			readFromBuffer();
		} catch (BufferUnderflowException e) {
			logger.infoT(tracer, "setBuffer", "Exception was thrown " + e.getMessage());
			LoggingHelper.traceThrowable(Severity.WARNING, tracer, "setBuffer", e);
		}
	}

    /**
     * True only when a buffer is present and holds at least the full message length.
     */
    public boolean isLoaded() {
		if ((m_buffer == null) || ((m_end - m_start) < m_total_size)) return false;
		return true;
	}
	
	public boolean isStoredInDB() {
		return this.isStoredInDB;
	}
	
	public void setStoredInDB(boolean isStoredInDB) {
		this.isStoredInDB = isStoredInDB;
	}

	public void incrementReferenceCount() {
		referencesCount++;
	}
	
	/**
	 * Returns the new count, so the caller can tell when it reaches 0.
	 */
	public int decrementReferenceCount() {
		return --referencesCount;
	}
	
	public int getReferenceCount() {
		return referencesCount;
	}
	
	public void clearItem() {
	}
	
	/**
	 * Clears both kinds of neighbour link and leaves the counters and buffer as they are.
	 */
	public void prepareToBePooled() {
	    ni = null;
	    pi = null;
		clearPriorityQueueItemPointers();
	}
	
	
	/*
	 * Defines a natural ordering i.e. higher priority first. If priorities are
	 * equal then the item with the lower PCounter comes first.
	 */
	public int compareTo(Object o) {
		if (o == null) {
			return 1; // anything is greater than null
		} else {
			MessageItem t = (MessageItem) o;
			// A negative result puts this item first: priority 7 against 4 returns -1, and with
			// equal priorities, pCounter 10 against 12 also returns -1.
			if (this.priority < t.getPriority()) {
				return 1; // higher priority;
			} else if (this.priority > t.getPriority()) {
				return -1; // lower prioritiy
			} else if (this.pCounter < t.getPCounter()) { // equal priorities so
				return -1; // check order entered
			} else if (this.pCounter > t.getPCounter()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public MessageItem getMessage() {
		return this;
	}

	public void setMasterQueueTimestamp(long masterQueueTimestamp) {
		this.masterQueueTimestamp = masterQueueTimestamp;
	}

	/**
	 * An expiration of 0 means the message never expires; otherwise it expires once the current
	 * time in milliseconds reaches the cached timestamp.
	 */
	public boolean hasExpired() throws JMSException {
		return ((expiration != 0) && (expiration <= System.currentTimeMillis()));
	}

	public HashMapIntInt getClientDurableSubscribers() {
		return m_durable_subscribers;
	}

	/**
	 * A null or empty map leaves the field null; otherwise a clone is stored, not the caller's
	 * instance.
	 */
	public void setDurableSubscriberIDs(HashMapIntInt subscribers) {
		this.m_durable_subscribers = null;
		if ((subscribers != null) && (subscribers.size() == 0)) return;
		if (subscribers != null) {
			this.m_durable_subscribers = (HashMapIntInt) subscribers.clone();
		}
	}
	
	/**
	 * A null array, or one shorter than 4 bytes, leaves the current set unchanged. Trailing bytes
	 * past a multiple of 4 are ignored, so a 10-byte array reads ids at 0 and 4. Zero ids are
	 * skipped, and each id is stored with value 1.
	 */
	public void setDurableSubscriberIDs(byte[] buffer) {
		if (buffer == null) return;
		int size = buffer.length / 4;
		if (size == 0) return;
		this.m_durable_subscribers = new HashMapIntInt(size);
		int subscriber_id;
		// each subscriber id occupies 4 bytes
		for (int i = 0; i < size * 4; i += 4) {
			subscriber_id = PacketImpl.getIntInternal(buffer, i);
			if (subscriber_id != 0) m_durable_subscribers.put(subscriber_id, 1);
		}
	}

	public HashMapIntInt getDurableSubscribers() {
		return m_durable_subscribers;
	}
	
	/**
	 * Writes each key as 4 bytes in getAllKeys order, using each write's returned position as the
	 * start of the next id, which produces the format the byte[] setter reads.
	 */
	public byte[] getDurableSubscriberIDs() {
		if (m_durable_subscribers == null) return null;
		int[] subscribers = m_durable_subscribers.getAllKeys();
		byte[] buffer = new byte[4 * subscribers.length];
		int pos = 0;
		int subscriber_id;
		for (int i = 0; i < subscribers.length; i++) {
			subscriber_id = subscribers[i];
			pos = PacketImpl.setIntInternal(buffer, pos, subscriber_id);
		}
		return buffer;
	}
	
	/**
	 * JMS header values are read from the buffer only when the message is loaded; otherwise "n/a"
	 * or the cached priority is shown. getSize may trigger readFromBuffer, and a JMSException
	 * appends its stack trace in place of the closing brace.
	 */
	public String toStringForTrace() {
		String sep = ";";
		StringBuffer sb = new StringBuffer();
		boolean isLoaded = isLoaded();
		sb.append("{");
		try {
			sb.append("pCounter=");
			sb.append(pCounter);
			sb.append(sep);
			sb.append("refCnt=");
			sb.append(referencesCount);
			sb.append(sep);
			sb.append("ackCnt=");
			sb.append(acknowledgeCount);
			sb.append(sep);
			sb.append("procCnt=");
			sb.append(processedCount);
			sb.append(sep);
			sb.append("size=");
			sb.append(getSize());
			sb.append(sep);
			sb.append("persistent=");
			sb.append(isPersistent);
			sb.append(sep);
			sb.append("redelivered=");
			sb.append(redeliveredFlag);
			sb.append(sep);
			sb.append("isLoaded=");
			sb.append(isLoaded);
			sb.append(sep);
			sb.append("isBig=");
			sb.append(isBig);
			sb.append(sep);
			sb.append("isBigHeader=");
			sb.append(isBigHeader);
			sb.append(sep);
			sb.append("JMSDeliveryMode=");
			if (isLoaded) {
				sb.append(this.getJMSDeliveryMode());
			} else {
				sb.append("n/a");
			}
			sb.append(sep);
			sb.append("JMSRedelivered=");
			if (isLoaded) {
				sb.append(this.getJMSRedelivered());
			} else {
				sb.append("n/a");
			}
			sb.append(sep);
			sb.append("prio=");
			if (isLoaded) {
				sb.append(this.getJMSPriority());
			} else {
				sb.append(this.priority);
			}
			sb.append(sep);
			sb.append("counter=");
			sb.append(QueuingEngineCommonImpl.getCounter(pCounter));
			sb.append(sep);
			sb.append("JMSMessageID=");
			if (isLoaded) {
				sb.append(this.getJMSMessageID());
			} else {
				sb.append("n/a");
			}
			sb.append("}");
		} catch (JMSException e) {
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			sb.append(stringWriter.toString());
		}
		return sb.toString();
	}

	public int getDeliveryCount() {
	  return deliveryCount;
	}
	
	public void incrementDeliveryCount() {
	  deliveryCount++;
	}

}
