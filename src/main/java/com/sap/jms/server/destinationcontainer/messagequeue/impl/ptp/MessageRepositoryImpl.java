/*
 * Keeps the in-memory state of one point-to-point queue. Messages sit in a priority-ordered master
 * queue and in per-priority directories keyed by pCounter, and the persistence service holds
 * whatever does not fit. addMessage stores a new message, advances the received cursor, and either
 * links the message into the master queue or leaves it in the database past the firstInDBAfterMQ
 * boundary. Worklist fills walk the master queue and then read database batches that extend the
 * queue tail, while count and byte limits decide which items keep their payload and which shrink
 * to 30-byte references. Acknowledge and commit calls unlink items once their counters allow, and
 * the methods that lock use a single mutex as both read and write lock.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.ArrayLong;
import com.sap.engine.lib.util.ArrayObject;
import com.sap.engine.lib.util.HashMapLongObject;
import com.sap.engine.lib.util.concurrent.Mutex;
import com.sap.engine.lib.util.concurrent.Sync;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursorImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessagesBidirectionalIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkListCallback;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.util.FixedPriorityDoublyLinkedQueue;

import java.util.Enumeration;

import javax.jms.JMSException;

public class MessageRepositoryImpl implements MessageRepository {

	/**
	 * Only the starting value; the constructor replaces maxFetchSize with the configured value,
	 * and fill methods cap each database read to it.
	 */
	public final static int DEFAULT_FETCH_SIZE = 1024;

	public final static int DEFAULT_FETCH_SIZE_ON_STARTUP = 4096;

	/**
	 * Only the starting value; the constructor loads the configured count, and
	 * setCountLimitInternal may lower it to what the byte limit allows.
	 */
	public final static int DEFAULT_COUNT_LIMIT = 32000;

	public final static int DEFAULT_SIZE_LIMIT_IN_BYTES = 1048576;

	/**
	 * selectFromDB and selectFromDBFixedPriority do not refresh the body of a directory item whose
	 * processed count equals this value.
	 */
	public final static int MAX_PROCESS_CNT = 1;

	/**
	 * checkAndRemoveMessage treats a message whose acknowledge count reaches this value as
	 * finished, and the fixed-priority walk skips it.
	 */
	public final static int MAX_ACKNOWLEDGE_CNT = 1;

	protected PersistencyService m_persistency_service;

	/**
	 * Doubly linked across all priorities, so getNextItem and getPreviousItem step through items
	 * in compareTo order, and getLastItem is the boundary used by the "is this message in the
	 * master queue" checks.
	 */
	protected FixedPriorityDoublyLinkedQueue masterQueue = null;

	protected ForwardQueueCursor receivedCursor = null;

	protected QueuingEngineCommonImpl queuingEngine = null;

	/**
	 * Marks the end of the master-queue prefix whose payloads are counted as loaded; items after
	 * it hold only a reference. While this item is the marker it carries one extra reference
	 * count, which keeps checkAndRemoveMessage from unlinking it.
	 */
	protected MessageItem lastItemForStandardWorkList = null;

	/**
	 * In addMessage, messages with a pCounter at or below this value go into the master queue, and
	 * larger ones stay only in the database. Select paths raise it and evictions lower it.
	 */
	protected long firstInDBAfterMQ = 0;

	private int countLimit = DEFAULT_COUNT_LIMIT;

	/**
	 * Zero until the constructor applies the configured byte limit through setSizeLimit.
	 */
	private int sizeLimit = 0;

	private int maxFetchSize = DEFAULT_FETCH_SIZE; // in number of messages

	private int fetchSizeOnStartup = DEFAULT_FETCH_SIZE_ON_STARTUP; // in number
	// of
	// messages

	private int maxSmallMessageSize = 0;

	/**
	 * Running byte total of master-queue items: full size for loaded items and 30 for each item
	 * reduced to a reference. It is compared against sizeLimit.
	 */
	private int size = 0; // measured in bytes

	private int destinationID = 0;
	
	/**
	 * Indexed by priority and keyed by pCounter. Persistent and non-persistent messages are kept
	 * apart, so a lookup has to know which map to try or must try both.
	 */
	private HashMapLongObject[] persistentHashMaps = null;

	private HashMapLongObject[] nonPersistentHashMaps = null;

	private Sync writeLock = null;

	/**
	 * Set to the same Mutex as writeLock, so readers exclude each other as well as writers.
	 */
	private Sync readLock = null;

	private LogService logService = null;

	public MessageRepositoryImpl(ServiceContext serviceContext, 
								 DestinationContext queue, 
								 QueuingEngineCommonImpl queuingEngine, 
								 boolean restart) 
			throws JMSException {
		this.destinationID = queue.getID(); 
		this.m_persistency_service = serviceContext.getPersistencyService(); 
		this.logService = serviceContext.getLogService();
		this.queuingEngine = queuingEngine; 
		
		JMSServerInstanceMBean instanceMBean = serviceContext.getConfigurationService().getInstanceInfo();
		this.countLimit = instanceMBean.getCountLimitInMasterQueue(); 
		this.maxFetchSize = instanceMBean.getMaxFetchSizeInMasterQueue(); 
		this.fetchSizeOnStartup = instanceMBean.getFetchSizeOnStartupInMasterQueue(); 
		this.sizeLimit = instanceMBean.getSizeLimitInMasterQueue(); 
		// Create/init per priority maps and other structures
		persistentHashMaps = new HashMapLongObject[QueuingEngineCommonImpl.PRIORITIES_COUNT]; 
		nonPersistentHashMaps = new HashMapLongObject[QueuingEngineCommonImpl.PRIORITIES_COUNT]; 
		// Fills every index from HIGEST_PRIORITY down to 0 in the PRIORITIES_COUNT-sized arrays.
		for (int i = QueuingEngineCommonImpl.HIGEST_PRIORITY; i >= 0; i--) {
			persistentHashMaps[i] = new HashMapLongObject(); 
			nonPersistentHashMaps[i] = new HashMapLongObject(); 
		}
		masterQueue = new FixedPriorityDoublyLinkedQueue(QueuingEngineCommonImpl.PRIORITIES_COUNT);  
		// The mutex must exist before setSizeLimit runs, because that method acquires it.
		this.writeLock = new Mutex(); 
		this.readLock = this.writeLock; 
		// Derives maxSmallMessageSize as half the byte limit and caps countLimit. For example, a
		// 1048576-byte limit gives 524288 and a count cap of 524288 / 30 = 17476.
		setSizeLimit(this.sizeLimit);
		if (restart) {
			initFromDB();
		} else {
			receivedCursor = new ForwardQueueCursorImpl(); 
			// With an empty queue, the boundary starts at the priority-0 upper pCounter limit, so
			// addMessage admits new arrivals into the master queue.
			firstInDBAfterMQ = QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[0]; 
		}
	}

	protected void initFromDB() throws JMSException {
		// Read messages from persistent DB to fill up the masterqueue
		PersistencyService.Iterator iterator = null;
		MessageItem messageItem = null;

		try {
			// Reads at most fetchSizeOnStartup messages across the whole pCounter range. Each one
			// is size-classified and appended to the tail until addOnMasterQueueTail refuses it
			// for count.
			iterator = m_persistency_service.readMessagesFromQueue(destinationID, 
					0L, 
					Long.MAX_VALUE, 
					this.fetchSizeOnStartup, 
					false);
			while (iterator.hasNext()) {
				messageItem = (MessageItem) iterator.next();
				applyMessageSizeLimits(messageItem);
				if (addOnMasterQueueTail(messageItem)) {
					addInDirectory(messageItem);
				}
			}
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		// Uses the last message iterated, even one the count limit refused. The boundary lands
		// just past everything read, and later selects pick up from there.
		if (messageItem != null) { // there are messages read from the db
			firstInDBAfterMQ = messageItem.getPCounter() + 1; 
		} else {// no messages from the db
			firstInDBAfterMQ = QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[0]; 
		}
		// Get the maximum pcounter per priority stored in the db
		long[] lastPCounters = m_persistency_service.getMaxPCountersFromQueue(destinationID); 
		// Create the received cursor
		receivedCursor = new ForwardQueueCursorImpl(lastPCounters); 
	}

	/**
	 * The stored flag is set only after the persistence call returns, so a failed store leaves the
	 * item marked as not in the database.
	 */
	private final void storeMessage(MessageItem messageItem) throws JMSException {
		m_persistency_service.storeMessageInQueue((MessageRequest) messageItem);
		messageItem.setStoredInDB(true); 
	}

	/**
	 * Runs under the write lock. It persists the message if needed, records it in receivedCursor,
	 * and then takes either the master-queue path (count limit, then size limit, then directory)
	 * or the database-only path.
	 */
	public void addMessage(MessageItem messageItem) throws JMSException {

		try {
			writeLock.acquire();
		} catch (InterruptedException e) {
			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		} 

		try {
			// Store/update message in persistent DB and update master queue
			applyMessageSizeLimits(messageItem);
			if ((messageItem.isPersistent()) && (!messageItem.isStoredInDB())) { 
				storeMessage(messageItem);
			}

			// Update cursor
			receivedCursor.updateCursor(messageItem.getPriority(), messageItem.getPCounter()); 

			// Add the message in master queue if the messageItem falls in the
			// master queue capacity
			if (messageItem.getPCounter() <= firstInDBAfterMQ) {
				// Enqueued before the count check, because applyCountLimit looks at the queue size
				// after the insert and may evict this very item.
				masterQueue.enqueueWithPriority(messageItem,
						messageItem.getPriority()); 
				// A false result means the new message was itself evicted to the database. In that
				// case it is not put in the directory and not counted in size.
				if (applyCountLimit(messageItem)) {
					applySizeLimit(messageItem);
					addInDirectory(messageItem);
					updateFirstInDBAfterMQOnSelect(messageItem.getPCounter()); 
				}
			} else {
				// Message does not fall in master queue - add it to the
				// persistent layer
				if (!messageItem.isStoredInDB()) {
					// Reached for non-persistent messages too, because a message outside the
					// master queue exists only in the database.
					storeMessage(messageItem);
				}
				// A stored message below the current boundary pulls it down, so the next select
				// reads from that pCounter.
				updateFirstInDBAfterMQOnInsert(messageItem.getPCounter());
			}
		} finally {
			writeLock.release();
		}
	}

	/**
	 * Only lowers the boundary. For example, boundary 500 with a new database-only pCounter 420
	 * gives 420, and pCounter 600 leaves it at 500.
	 */
	private void updateFirstInDBAfterMQOnInsert(long pCounter) {
		if (pCounter < firstInDBAfterMQ) {
			firstInDBAfterMQ = pCounter;
		}
	}

	/**
	 * Only raises the boundary to just past a message now in memory. For example, boundary 500
	 * with a selected pCounter 500 gives 501, and pCounter 300 leaves it at 500.
	 */
	private void updateFirstInDBAfterMQOnSelect(long pCounter) {
		if (pCounter >= firstInDBAfterMQ) {
			firstInDBAfterMQ = pCounter + 1; 
		}
	}

	/**
	 * There are three cases. With no marker, the item becomes the marker if it fits in bytes.
	 * After the marker, it extends the marker only if it directly follows it and fits. At or
	 * before the marker, it keeps its payload and clearSpace trims from the marker backward. A
	 * rejected item is stored, cleared and counted as 30 bytes.
	 */
	private boolean applySizeLimit(MessageItem messageItem) throws JMSException {
		int messageSize = messageItem.getSize(); 
		int newSize = size + messageSize; 

		if (lastItemForStandardWorkList == null) {
			if (newSize <= sizeLimit) {
				setLastItemForStandardWorklist(messageItem);
				size = size + messageSize;
				return true;
			} else {
				messageItem.clearPayload();
				size = size + 30; // size of a message reference
				return false;
			}

		} else if (messageItem.compareTo(lastItemForStandardWorkList) > 0) {
			// Being directly next matters: if a reference-only item lay between the marker and
			// this one, the loaded prefix would have a gap.
			if ((getNextItem(lastItemForStandardWorkList).equals(messageItem))
					&& (newSize <= sizeLimit)) {
				setLastItemForStandardWorklist(messageItem);
				size = size + messageSize;
				return true;
			} else {
				if (!messageItem.isStoredInDB()) {
					storeMessage(messageItem);
				}

				messageItem.clearPayload();
				size = size + 30;
				return false;
			}
		} else { // messageItem.compareTo(lastItemForStandardWorkList)<=0
			// Example: limit 1000, size 900, message 200. 1100 exceeds the limit, so
			// clearSpace(200) clears loaded items behind the marker until at least 200 bytes are
			// freed, and only then are the 200 bytes added.
			if (newSize > sizeLimit) {
				clearSpace(messageSize); 
				size = size + messageSize; 
				return false;
			} else {
				size = size + messageSize;
				return true;
			}
		}
	}

	/**
	 * Evicts one item once the queue holds more than countLimit. A tail item other than the new
	 * message is fully removed and the new one stays (true). If the new message is itself the
	 * tail, it alone is dropped (false). The evicted item is always persisted and the boundary
	 * lowered to its pCounter.
	 */
	private boolean applyCountLimit(MessageItem messageItem) throws JMSException { 
		// Check count limit
		if (masterQueue.size() > countLimit) {
			// Remove the last element from the mq
			MessageItem itemToBeDeleted = (MessageItem) masterQueue
					.getLastItem();
			// Compared by identity: with several items at the tail priority, the new one is last
			// only if it has the largest pCounter there.
			if (itemToBeDeleted != messageItem) {
				// The message should be removed from the master queue
				removeLastItem();
				if (!itemToBeDeleted.isStoredInDB()) {
					storeMessage(itemToBeDeleted);
				}
				// messageItem is stored in master queue
				// Update possibly firstInDBAfterMQ
				updateFirstInDBAfterMQOnInsert(itemToBeDeleted.getPCounter());
				return true;
			} else {
				// Do not modify the mq - simply update firstInDBAfterMQ
				masterQueue.deleteLastItem();
				if (!itemToBeDeleted.isStoredInDB()) {
					storeMessage(itemToBeDeleted);
				}
				// messageItem is not stored in master queue
				// Update possibly firstInDBAfterMQ
				updateFirstInDBAfterMQOnInsert(itemToBeDeleted.getPCounter());
			}
			return false;
		}
		return true;
	}

	/**
	 * Unlinks the tail, drops it from the directory and subtracts its size. If it was the marker,
	 * the marker moves one item back.
	 */
	private void removeLastItem() {
		MessageItem messageItem = (MessageItem) masterQueue.deleteLastItem(); 
		removeFromDirectory(messageItem); 
		size = size - messageItem.getSize();
		// Update last item for standard work list
		if (messageItem == lastItemForStandardWorkList) {
			MessageItem newLast = getPreviousItem(messageItem); 
			setLastItemForStandardWorklist(newLast); 
		}
		// Clears the item's links so a later re-enqueue does not follow stale neighbours.
		messageItem.clearPriorityQueueItemPointers();
	}

	public MessageItem getMessage(MessageHandle handle) {
		return handle.getMessage();
	}

	/**
	 * The priority is recovered from the pCounter itself, and the persistent map is checked before
	 * the non-persistent one.
	 */
	public MessageItem getMessage(long priorityCounter) {
		return getFromDirectory(priorityCounter);
	}

	/**
	 * Copies the handle's pCounter onto the item before the body read.
	 */
	public void readBigHeaderBytes(MessageHandle handle) throws JMSException {
		MessageItem messageItem = handle.getMessage();
		messageItem.setPCounter(handle.getPCounter());
		loadPayload(messageItem);
	} 

	/**
	 * The size total is adjusted by the difference before and after the read only when the message
	 * is at or before the master-queue tail. Items past the tail are not counted in size.
	 */
	public void loadPayload(MessageItem messageItem) throws JMSException {
		MessageRequest message = (MessageRequest)messageItem;
		// The MessageRequest cast requires every MessageItem passed here to be a MessageRequest.
		if (message.compareTo(masterQueue.getLastItem()) <= 0) {
			size = size - message.getSize(); // size is updated if the message
			// is in mq
			m_persistency_service.readMessageBodyFromQueue(message);
			size = size + message.getSize();
		} else {
			m_persistency_service.readMessageBodyFromQueue(message);
		}

	}

	public void incrementReferenceCounter(MessageHandle handle) {
		incrementReferenceCounter(handle.getMessage());
	}

	public void decrementReferenceCounter(MessageHandle handle) {
		decrementReferenceCounter(handle.getMessage());
	}

	public void incrementReferenceCounter(MessageItem message) {
		message.incrementReferenceCount();
	}

	public void decrementReferenceCounter(MessageItem message) {
		message.decrementReferenceCount();
	}

	/**
	 * Marks the item in process. A message already in the database can drop its payload, because
	 * loadPayload can read it back later.
	 */
	public void setMessageInProcess(MessageHandle handle) {
		MessageItem messageItem = handle.getMessage();
		messageItem.incrementProcessedCount();
		if (messageItem.isStoredInDB()) {
			// The payload is replaced inside size only when the item lies within the master queue,
			// the same rule loadPayload and clearPayload use.
			if (((Comparable) masterQueue.getLastItem()).compareTo(messageItem) >= 0) {
				size = size - messageItem.getSize(); // size is updated if the
				// message is in mq
				messageItem.clearPayload();
				size = size + messageItem.getSize();
			} else {
				messageItem.clearPayload();
			}
		}
	}
	
	public void clearPayload(MessageItem message) throws JMSException {
		// Persists first, so that the payload can be read back after it is dropped.
		if (!message.isStoredInDB()) {
			storeMessage(message);
		}
		if (((Comparable) masterQueue.getLastItem()).compareTo(message) >= 0) {
			size = size - message.getSize(); // size is updated if the
			// message is in mq
			message.clearPayload();
			size = size + message.getSize();
		} else {
			message.clearPayload();
		}
	}

	public MessageItem getFirstFromMasterQueue() {
		return (MessageItem) masterQueue.getFirstItem();
	}

	public MessageItem getNextItem(MessageItem messageItem) {
		return (MessageItem) messageItem.getNextPriorityQueueItem();
	}

	public MessageItem getPreviousItem(MessageItem messageItem) {
		return (MessageItem) messageItem
				.getPreviousPriorityQueueItem();
	}

	public MessageItem getLastItemForStandardWorkList() {
		return lastItemForStandardWorkList;
	}

	/**
	 * Resumes from the marker's priority and pCounter, or from the highest priority and pCounter 0
	 * when there is no marker. receivedCursor tells whether anything has arrived past that point
	 * before the database is queried.
	 */
	public void fillUpStandardWorklist(WorkListCallback callback,
			int fetchSize) throws JMSException {

		int fromPriority = QueuingEngineCommonImpl.HIGEST_PRIORITY;
		long fromPCounter = 0;
		if (lastItemForStandardWorkList != null) {
			fromPriority = lastItemForStandardWorkList.getPriority(); 
			fromPCounter = lastItemForStandardWorkList.getPCounter(); 
		}
		// If there are no messages for insertion on the back-end of the
		// standard position - notify the callback
		if (receivedCursor.isUpdatedWithMessageAfter(fromPriority, fromPCounter)) {
			// The caller's request is capped at maxFetchSize. For example, a request of 5000 with
			// the default 1024 reads 1024.
			fetchSize = Math.min(fetchSize, maxFetchSize);
			selectFromDB(fromPCounter, fetchSize, callback);			
		} else {
			callback.noMoreMessages();
			return;
		}
	}

	/**
	 * Stops at the first item without loaded bytes. The callback's return value is ignored, and
	 * the method always returns false.
	 */
	protected boolean retrieveMessagesFromMasterQueue(MessageItem messageItem,
			WorkListCallback callback) throws JMSException {
		// Assume that the messages in the mq are loaded in memory 
		while ((messageItem != null)
				&& (messageItem.getMessageBytes() != null)) {
			callback.addMessage(messageItem);
			messageItem = getNextItem(messageItem);
		} 
		return false;
	}

	/**
	 * Reads up to fetchSize messages from fromPCounter. Unknown messages are size-classified,
	 * appended to the master-queue tail, indexed and handed to the callback. Known ones go back to
	 * their directory instance, which may have its body refilled before updateMasterQueueTail
	 * decides whether it is passed on.
	 */
	protected void selectFromDB(long fromPCounter, int fetchSize, WorkListCallback callback) throws JMSException {
		PersistencyService.Iterator iterator = null;

		MessageItem messageItem;
		try {
			iterator = m_persistency_service.readMessagesFromQueue(destinationID, 
					fromPCounter, Long.MAX_VALUE, 
					fetchSize, false);			
			if (!iterator.hasNext()) {
				callback.noMoreMessages();
			}
			while (iterator.hasNext()) {
				messageItem = (MessageItem) iterator.next();
				MessageItem directoryItem = getFromDirectory(messageItem);
				// A directory hit means the item is already in memory. The database copy is then
				// used only as a body source and is never indexed.
				if (directoryItem==null) {
					applyMessageSizeLimits(messageItem);
					boolean isAdded = addOnMasterQueueTail(messageItem);
					if (isAdded) {
						addInDirectory(messageItem); 
						updateFirstInDBAfterMQOnSelect(messageItem.getPCounter());  
						callback.addMessage(messageItem);
					}
				}else{
					// Skip loading the body of messages that are in process
					if (directoryItem.getProcessedCount() != MAX_PROCESS_CNT) {
						// Only small items get their body copied from the database copy. Big ones
						// keep their detached body.
						byte[] messageBytes = directoryItem.getMessageBytes(); 
						if (messageBytes == null) {
							// The body is not loaded - try to load it now!!!
							if (!directoryItem.isBig()) {
								messageBytes = messageItem.getMessageBytes();
								if (messageBytes != null) {
									// The copy is counted in size. If it would exceed sizeLimit,
									// the whole select stops here, and the finally block still
									// closes the iterator.
									if (size + messageBytes.length <= sizeLimit) { 
										// load payload if size allow
										directoryItem.setMessageBytes(messageBytes, 0, messageBytes.length); 
										size += messageBytes.length; 
									}else{
										return;
									}
								}
							}
						} 						
					}
					// Add the message in MQ and in worklist only if it fits (discard the messages loaded in the message list)
					boolean mqUpdated = updateMasterQueueTail(directoryItem); 
					// The boundary is raised only for items that were actually passed on.
					if (mqUpdated) {						
						callback.addMessage(directoryItem);
						updateFirstInDBAfterMQOnSelect(messageItem.getPCounter()); 
					}
				} 
			} 
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		} 
	}

	/**
	 * Walks one priority starting after the cursor's item, or from that priority's head when the
	 * cursor has none. Items that are in process, acknowledged or undeliverable are skipped but
	 * count as read. The walk stops once past the marker or when the worklist is full, and the
	 * cursor ends on the last item read.
	 */
	protected boolean retrieveMessagesFromMasterQueueFixedPriority(int fixedPriority,
			MessageItem messageItem, WorkListCallback callback, ForwardQueueCursor cursor, MessageSelector messageSelector,
			int maxProcessCount) throws JMSException {
		MessageItem lastMessageRead = null;
		if(messageItem!=null){
			messageItem = getNextItem(messageItem);
		}else{
			messageItem = (MessageItem) masterQueue.getFirstItem(fixedPriority);
		}
		while ((messageItem != null)
				&& (messageItem.getPriority() == fixedPriority)) {
			// These skipped items still move lastMessageRead forward, so the cursor passes over
			// them next time.
			if ((messageItem.getProcessedCount() == maxProcessCount)
					|| (messageItem.getAcknowledgeCount() == MAX_ACKNOWLEDGE_CNT)
					|| (messageItem.isUndeliverable())) {
				lastMessageRead = messageItem;
			} else if (messageItem.compareTo(getLastItemForStandardWorkList()) > 0) {
				// The message does not fit in the standard worklist
				break;
			} else {
				// Big items are loaded and then have their body detached again, so only the header
				// stays in memory for selector matching.
				if (messageItem.getMessageBytes() == null) {
					if (!messageItem.isBig()) {
						loadPayload(messageItem); 
					} else { 
						loadPayload(messageItem);
						((MessageRequest)messageItem).detachBody(); // keep only the header of big messages
					}
				}
				// Match with the selector
				if (messageSelector.matches((MessageRequest) messageItem)) {
					// When the worklist refuses the item, the cursor stays on the previous item
					// read, so this one is offered again on the next fill.
					if (!callback.addMessage(messageItem)) {
						// The message worklist is full
						if (lastMessageRead != null) {
							cursor.updateCursor(lastMessageRead);
						}
						return true;
					}
				}
				lastMessageRead = messageItem;
			}
			messageItem = getNextItem(messageItem);
		} 		
		if (lastMessageRead != null) {
			cursor.updateCursor(lastMessageRead);
		}
		return false;
	}

	/**
	 * An item past the tail is appended, subject to the count limit. An item already within the
	 * queue becomes the marker directly, and the method returns true.
	 */
	protected boolean updateMasterQueueTail(MessageItem messageItem) throws JMSException {
		if (messageItem.compareTo(masterQueue.getLastItem()) > 0) {
			return addOnMasterQueueTail(messageItem);
		} else {
			setLastItemForStandardWorklist(messageItem);
			return true;
		}
	}

	/**
	 * Returns false, without enqueuing or storing the item, when the queue already holds
	 * countLimit items. An enqueued item that cannot extend the loaded prefix is stored, loses its
	 * payload and is counted as a 30-byte reference.
	 */
	protected boolean addOnMasterQueueTail(MessageItem messageItem) throws JMSException {
		// This method is called only when
		// messageItem.compareTo(masterQueue.getLastItem())>0 or
		// when the mq is empty. It ensures that newElement is added on the tail
		// of the mq .
		// Check count & size limits
		int messageSize = messageItem.getSize(); // in bytes
		int newSize = size + messageSize;
		// Update mq
		if (masterQueue.size() < countLimit) {
			masterQueue.enqueueWithPriority(messageItem, messageItem.getPriority());
			// Update lastItemForStandardWorkList
			if (((lastItemForStandardWorkList == null)
					|| (getNextItem(lastItemForStandardWorkList).equals(messageItem))) && (newSize <= sizeLimit)) {
				size = newSize;
				setLastItemForStandardWorklist(messageItem);
			} else {
				if (!messageItem.isStoredInDB()) {
					storeMessage(messageItem);
				}

				messageItem.clearPayload();
				size = size + 30;
			}
			// at least one item was added in master queue
			return true;
		}
		return false;
	}

	/**
	 * Lets database reads reuse the in-memory instance, so counters set on it are not lost to a
	 * fresh copy.
	 */
	protected MessageItem checkAndAddInDirectory(MessageItem messageItem) {
		// The method checks the directory whether the item exists and if so
		// returns it. Otherwise it adds it in the directory and returns it.
		int messagePriority = messageItem.getPriority();
		MessageItem itemFromHashtable = null;
		if (messageItem.isPersistent()) {
			itemFromHashtable = (MessageItem) persistentHashMaps[messagePriority]
					.get(messageItem.getPCounter());
			if (itemFromHashtable != null) {
				messageItem = itemFromHashtable;
			} else {
				persistentHashMaps[messagePriority].put(messageItem
						.getPCounter(), messageItem);
			}
		} else {
			itemFromHashtable = (MessageItem) nonPersistentHashMaps[messagePriority]
					.get(messageItem.getPCounter());
			if (itemFromHashtable != null) {
				messageItem = itemFromHashtable;
			} else {
				nonPersistentHashMaps[messagePriority].put(messageItem
						.getPCounter(), messageItem);
			}
		}
		return messageItem;
	}

	protected MessageItem getFromDirectory(MessageItem messageItem) {
		int messagePriority = messageItem.getPriority();
		MessageItem itemFromHashtable = null;
		if (messageItem.isPersistent()) {
			itemFromHashtable = (MessageItem) persistentHashMaps[messagePriority]
					.get(messageItem.getPCounter());
		} else {
			itemFromHashtable = (MessageItem) nonPersistentHashMaps[messagePriority]
					.get(messageItem.getPCounter());
		}
		return itemFromHashtable;
	}

	protected MessageItem getFromDirectory(long priorityCounter) {
		int priority = QueuingEngineCommonImpl.getPriority(priorityCounter); 
		MessageItem itemFromHashtable = null; 
		itemFromHashtable = (MessageItem) persistentHashMaps[priority]
					.get(priorityCounter); 
		if(itemFromHashtable==null){
			itemFromHashtable = (MessageItem) nonPersistentHashMaps[priority]
					.get(priorityCounter); 
		}		
		return itemFromHashtable;
	}
	
	/**
	 * An existing entry with the same pCounter in the same map is overwritten.
	 */
	protected void addInDirectory(MessageItem messageItem) {
		int messagePriority = messageItem.getPriority();
		if (messageItem.isPersistent()) {
			persistentHashMaps[messagePriority]
					.put(messageItem.getPCounter(), messageItem);
		} else {
			nonPersistentHashMaps[messagePriority].put(messageItem
					.getPCounter(), messageItem);
		}
	}

	public void fillUpSelectorWorklist(WorkListCallback callback,
			ForwardQueueCursor cursor, boolean isUpdated, int fetchSize,
			MessageSelector messageSelector, int maxProcessCount)
			throws JMSException {
		// The implementation fetches messages from the master queue. If the
		// master queue doesn't contain more messages, then the method selects
		// from the persistent db. It is recommended that the fetch size
		// parameter is not large - in order not to load too many messages in
		// the mq.
		int fromPriority = 0;
		boolean isFilledUp = false;

		if (isUpdated) {
			// The cursor has been updated - start from its minimal retrieved
			// priority
			fromPriority = cursor.getMinRetrievedPriority();
		} else {
			// Start from the highest priority
			fromPriority = QueuingEngineCommonImpl.HIGEST_PRIORITY;
		}
		MessageItem messageItem ;
		long pCounter;
		// Priorities are processed from high to low. For each, the master queue is tried first,
		// then the database from the cursor's position.
		for (int i = fromPriority; i >= 0; i--) {
			messageItem = cursor.getMaxRetrievedMsgItems()[i];
			isFilledUp = retrieveMessagesFromMasterQueueFixedPriority(i,
					messageItem, callback, cursor, messageSelector, maxProcessCount);
			if (isFilledUp) {
				break;
			}
			// Read again because the master-queue walk may have moved the cursor.
			messageItem = cursor.getMaxRetrievedMsgItems()[i]; 
			pCounter = QueuingEngineCommonImpl.INITIAL_PCOUNTERS[i];
			if(messageItem!=null){
				pCounter = messageItem.getPCounter();
			}
			// The database is queried only when receivedCursor has seen a message past this
			// priority's position.
			if (receivedCursor.compareTo(i, pCounter) > 0) {
					fetchSize = Math.min(maxFetchSize, fetchSize);
					// Database rows extend the master queue only when there is no marker or this
					// selector cursor sits exactly on it. Otherwise appended rows would not follow
					// the loaded prefix.
					boolean updateMasterQueue = lastItemForStandardWorkList == null ||
						cursor.compareTo(lastItemForStandardWorkList.getPriority(), lastItemForStandardWorkList.getPCounter()) == 0; 
					isFilledUp = selectFromDBFixedPriority(i, pCounter, fetchSize, callback, messageSelector, cursor, updateMasterQueue);
					if(isFilledUp){
						return;
					}
			}			
		}
	}

	/**
	 * Reads this priority in batches of fetchSize. Matching messages are size-classified,
	 * deduplicated through the directory and passed to the callback. Returns true only when the
	 * worklist fills; otherwise it ends with noMoreMessages and false.
	 */
	protected boolean selectFromDBFixedPriority(int priority, long pCounter,
			int fetchSize, WorkListCallback callback,
			MessageSelector messageSelector, ForwardQueueCursor cursor, boolean updateMasterQueue) throws JMSException {
		PersistencyService.Iterator iterator = null;
		MessageItem messageItem = null;
		MessageItem lastItemRead = null;
		try {
			// Each pass opens a new iterator from the last pCounter read. For example, with
			// fetchSize 100, a pass returning 100 rows loops again, and a pass returning 37 ends
			// the read.
			for (;;) {
				iterator = null;
				iterator = m_persistency_service.readMessagesFromQueue(destinationID, priority, pCounter, fetchSize, false);
				messageItem = null;
				int iteratorCount = 0;
				// The cursor is advanced past earlier batches before reporting the end.
				if (!iterator.hasNext()) {
					if (lastItemRead != null) {
						cursor.updateCursor(lastItemRead);
					}
					callback.noMoreMessages();
					return false;
				}
				while (iterator.hasNext()) {
					messageItem = (MessageItem) iterator.next();
					iteratorCount++;
					// Match with the selector
					if (messageSelector.matches((MessageRequest) messageItem)) {
						applyMessageSizeLimits(messageItem);
						// A match is indexed here, so the later directory check for the same
						// message finds it and takes the updateMasterQueueTail branch.
						MessageItem directoryItem = checkAndAddInDirectory(messageItem); 
						if (!callback.addMessage(directoryItem)) {
							// The message worklist is full
							if (lastItemRead != null) {
								cursor.updateCursor(lastItemRead);
							}
							return true;
						}
					}
					// Non-matching messages are also added to the master queue, so its tail keeps
					// following database order.
					if (updateMasterQueue) {
						// Update mq
						MessageItem directoryItem = getFromDirectory(messageItem);
						if (directoryItem == null) {
							// Call before addOnMasterQueueTail - the size may
							// change
							updateFirstInDBAfterMQOnSelect(messageItem.
									getPCounter());
							// Only added to the directory if the count limit let it into the
							// master queue.
							if (addOnMasterQueueTail(messageItem)) {
								addInDirectory(messageItem); 
							}
						} else {
							if (directoryItem.getProcessedCount() != MAX_PROCESS_CNT) {
								byte[] bytes = directoryItem.getMessageBytes();
								if (bytes == null) {
									bytes = messageItem.getMessageBytes();
									if (bytes != null) {
										directoryItem.setMessageBytes(bytes, 0,
												bytes.length);
									}
								}
							}
							updateMasterQueueTail(directoryItem);
						} 						
					}
					lastItemRead = messageItem;
				} 
				if (iterator != null) {
					iterator.close();
				}
				// Set to null so the finally block does not close this iterator a second time.
				iterator = null;
				if (iteratorCount < fetchSize) {
					// All the messages of this priority in the db are read -
					// update the cursor
					if (lastItemRead != null) {
						cursor.updateCursor(lastItemRead);
					}
					callback.noMoreMessages();
					return false;
				} else {
					// Repeated read
					pCounter = lastItemRead.getPCounter();
				}
			} // should not get here
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		} 
	}

	/**
	 * Clears payloads from the marker backward until at least the requested bytes are freed. Each
	 * cleared item frees its size minus the 30-byte reference it leaves. The head item is never
	 * cleared, and the marker ends on the last item examined.
	 */
	public void clearSpace(int sizeToClearInBytes) throws JMSException {
		int sizeCleared = 0; // measured in bytes

		MessageItem toClear = lastItemForStandardWorkList; 
		while ((sizeCleared < sizeToClearInBytes)
				&& (toClear != getFirstFromMasterQueue())) {
			// The freed amount is computed from the size before clearing, while the payload is
			// still attached.
			sizeCleared = sizeCleared + toClear.getSize()
					- 30; 
			if (!toClear.isStoredInDB()) {
				storeMessage(toClear);
			}
			toClear.clearPayload();
			toClear = (MessageItem) toClear.getPreviousPriorityQueueItem();
		}

		// Moving the marker also releases the extra reference on the old marker, which may let it
		// be removed.
		setLastItemForStandardWorklist(toClear);
		size = size - sizeCleared;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Changing the byte limit also changes maxSmallMessageSize and the count cap derived from it.
	 */
	public void setSizeLimit(int sizeLimit) throws JMSException {
		try {
			writeLock.acquire();
		} catch (InterruptedException e) {
			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		} 

		try {
			this.sizeLimit = sizeLimit;
			this.maxSmallMessageSize = this.sizeLimit / 2;
			setCountLimitInternal(countLimit);
		} finally {
			writeLock.release();
		}
	}

	public void setCountLimit(int countLimit) throws JMSServerException {
		try {
			writeLock.acquire();
		} catch (InterruptedException e) {
			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		}

		try {
			setCountLimitInternal(countLimit);
		} finally {
			writeLock.release();
		}
	}

	/**
	 * Each item may shrink to a 30-byte reference, so the count is capped by the half of sizeLimit
	 * left after maxSmallMessageSize. Example: limit 60000 gives 30000 / 30 = 1000, so a requested
	 * 32000 becomes 1000 and a requested 500 stays 500.
	 */
	private void setCountLimitInternal(int countLimit) {
		int maxCountLimit = (sizeLimit - maxSmallMessageSize) / 30; // 30 bytes
		// per message
		// item
		if (countLimit < maxCountLimit) {
			this.countLimit = countLimit;
		} else {
			this.countLimit = maxCountLimit;
		}
	}

	public int getCountLimit() {
		return countLimit;
	}

	public int size() {
		return size;
	}

	public void setMessageAcknowledged(MessageItem message) throws JMSException {
		try {
			writeLock.acquire();
		} catch (InterruptedException e) {

			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		}
		try {
			message.incrementAcknowledgeCount();
			// The in-memory removal happens before the database call. If that call fails, the
			// failure is logged and rethrown without undoing the removal.
			checkAndRemoveMessage(message);
			if (message.isStoredInDB()) {
				try {
					m_persistency_service.acknowledgeMessageInQueue(
							destinationID, message.getPCounter());
				} catch (JMSException exc) {
					logService
							.exception(
									"server.destinationcontainer.messagequeue.impl.ptp.MessageRepositoryImpl.setMessageAcknowledged()",
									exc);
					throw exc;
				}
			} 
		} finally {
			writeLock.release();
		}
	}

	public void setMessagesAcknowledged(MessageItem[] messages) throws JMSException {		
		try {
			writeLock.acquire();
		} catch (InterruptedException e) {
			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		}
		try {
			// pcounters of the messages stored in the db
			long[] pCountersTemp = new long[messages.length];
			int j = 0;
			// Walks the array from its last element to its first. Stored messages fill
			// pCountersTemp from index 0.
			for (int i = pCountersTemp.length - 1; i >= 0; i--) {
				MessageItem message = messages[i];
				message.incrementAcknowledgeCount();
				checkAndRemoveMessage(message);
				if (message.isStoredInDB()) {
					pCountersTemp[j++] = message.getPCounter(); 
				}
			}
			if(j>0) {
				// Trimmed to the stored ones only. For example, 5 messages with 3 in the database
				// send one batch of 3 pCounters.
				long[] pCountersToStore = new long[j];
				System.arraycopy(pCountersTemp, 0, pCountersToStore, 0, j);
				try {
					m_persistency_service.acknowledgeMessagesInQueue(destinationID, pCountersToStore);
				} catch (JMSException exc) {
					logService
							.exception(
									"server.destinationcontainer.messagequeue.impl.ptp.MessageRepositoryImpl.setMessageAcknowledged()",
									exc);
					throw exc;
				}
			}
		} finally {
			writeLock.release();
		}
	}	

	/**
	 * Unlike the acknowledge methods, this makes no persistence call.
	 */
	public void setMessageCommited(MessageItem message) throws JMSException {
		// Only acknowledge count is increased. The message could be removed
		// from mq.
		try {
			writeLock.acquire();
		} catch (InterruptedException e) {

			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		}
		try {
			message.incrementAcknowledgeCount();
			checkAndRemoveMessage(message);
		} finally {
			writeLock.release();
		}

	}

	protected void removeFromDirectory(MessageItem message) {
		HashMapLongObject hashMap = null; 
		if (message.isPersistent()) {
			hashMap = persistentHashMaps[message.getPriority()]; 
		} else {
			hashMap = nonPersistentHashMaps[message.getPriority()]; 
		}
		hashMap.remove(message.getPCounter()); 
	}

	// returns true if the message is removed
	public boolean checkAndRemoveMessage(MessageItem message) {
		// The method assumes that the wlock is acquired
		// Check whether the message can be removed
		if ((message.getAcknowledgeCount() == MAX_ACKNOWLEDGE_CNT)
				|| (message.isUndeliverable())) {
			// A message still referenced, for example as the marker, stays linked and only loses
			// its payload.
			if (message.getReferenceCount() == 0) {
				removeFromDirectory(message);
				// Items past the master-queue tail are only dropped from the directory. The method
				// still returns true for them.
				if (((Comparable) masterQueue.getLastItem()).compareTo(message) >= 0) { 
					if (!masterQueue.containsItem(message)) {
						logService
								.exception(
										"server.destinationcontainer.messagequeue.impl.ptp.MessageRepositoryImpl.setMessageAcknowledged()",
										new JMSException("Internal error"));
					}

					// The deletion still runs after the internal-error log for an item found
					// missing from the queue.
					masterQueue.deleteItem(message); 
					size -= message.getSize(); 
				} 
				return true;
			} else if (((Comparable) masterQueue.getLastItem()).compareTo(message) >= 0) {
				// Inside the master queue, the byte total is adjusted by the difference the
				// payload clear makes.
				size = size - message.getSize();
				message.clearPayload();
				size = size + message.getSize();
			} else {
				message.clearPayload();
			}
		}
		return false;
	}

	/**
	 * The new item is incremented before the old one is released, so when the same item is set
	 * again its count never reaches zero in between.
	 */
	private void setLastItemForStandardWorklist(MessageItem messageItem) {
		messageItem.incrementReferenceCount(); 
		if (lastItemForStandardWorkList != null) {
			lastItemForStandardWorkList.decrementReferenceCount(); 
			// The old marker may have been waiting only on this reference, so it is rechecked for
			// removal right away.
			checkAndRemoveMessage(lastItemForStandardWorkList); 
		}
		lastItemForStandardWorkList = messageItem; 
	}

	/**
	 * Undoes the in-process mark for each message, walking backward from the end of the iterator.
	 */
	public void processUnacknowledgedMessages(
			MessagesBidirectionalIterator messageIterator) throws JMSException {
		MessageItem message = null;

		try {
			writeLock.acquire();
		} catch (InterruptedException e) {
			throw new JMSServerException(
					JMSExceptionEnum.THREAD_INTERRUPTED, e);
		}

		try {
			messageIterator.resetToEnd();
			while (messageIterator.hasPrev()) {
				message = messageIterator.prev();
				message.decrementProcessedCount();
				// Only persistent messages get their payload reloaded; non-persistent ones keep
				// whatever payload they still hold.
				if (message.isPersistent()) {
					// Only persistent messages are read from DB
					loadPayload(message);
				}
			}
		} finally {
			writeLock.release();
		}
	}

	/**
	 * Takes no lock. Messages are marked undeliverable in memory first; database-resident ones are
	 * then flagged in one call, and the rest are stored in one batch.
	 */
	public void processUndeliverableMessages(ArrayObject messages)
			throws JMSException {
		//It is not necessary to add the messages in mq,wl and in the hashtables
		ArrayLong pCounters = new ArrayLong();
		ArrayObject msgsToStore = new ArrayObject();
		MessageItem message;
		RootIterator iter = messages.elementsIterator();
		while (!iter.isAtEnd()) { //mark the messages as undeliverable
			message = (MessageItem) iter.next();
			message.setUndeliverable(true);
			if (message.isStoredInDB()) {
				pCounters.add(message.getPCounter());
			} else {
				msgsToStore.add(message);
			}
		}
		if (pCounters.size() > 0) {
			m_persistency_service.setMessagesInQueueUndeliverable(
					this.destinationID, pCounters.toArray());
		}
		if(msgsToStore.size()>0){
			MessageRequest[] toStore = new MessageRequest[msgsToStore.size()];
			int i = 0;
			iter = msgsToStore.elementsIterator();
			while (!iter.isAtEnd()) {
				toStore[i] = (MessageRequest)iter.next();
				i++;
			}
			// The stored flags are set only after the batch store returns.
			m_persistency_service.storeMessagesInQueue(toStore);
			iter = msgsToStore.elementsIterator();
			while (!iter.isAtEnd()) {
				MessageItem item = (MessageItem) iter.next();
				item.setStoredInDB(true);
			}
		}
	}

	public Enumeration getMasterQueueElements() {
		return masterQueue.elements(); 
	}

	public int getCount() {
		return masterQueue.size(); 
	}

	public ForwardQueueCursor getReceivedCursor() {
		return receivedCursor;
	}

	public int getDestinationID() {
		return destinationID;
	}

	public void notifyOfSubscribe() {
	}

	public void notifyOfUnsubscribe() {
	}

	public void checkAndStoreMessage(MessageItem messageItem) throws JMSException {
	}

	public int indexOfItem(MessageItem messageItem) {
		return masterQueue.indexOfItem(messageItem); 
	}

	public Sync getWriteLock() {
		return this.writeLock;
	}

	public Sync getReadLock() {
		return this.readLock;
	}

	public int getMaxFetchSize() {
		return maxFetchSize;
	}

	public void setMaxFetchSize(int maxFetchSize) {
		this.maxFetchSize = maxFetchSize;
	}

	public int getFetchSizeOnStartup() {
		return fetchSizeOnStartup;
	}

	public void setFetchSizeOnStartup(int fetchSizeOnStartup) {
		this.fetchSizeOnStartup = fetchSizeOnStartup;
	}

	/**
	 * maxSmallMessageSize is half the byte limit. A header over it makes the whole payload drop. A
	 * larger total keeps the header but detaches the body. Example: with 524288, a 600000-byte
	 * message with a 2000-byte header is marked big and keeps only its header.
	 */
	private void applyMessageSizeLimits(MessageItem messageItem) throws JMSException {
		if (messageItem.getHeaderSize() > maxSmallMessageSize) {
			messageItem.setIsBigHeader(true);
			messageItem.setBig(true);
			if (!messageItem.isStoredInDB()) {
				storeMessage(messageItem);
			}
			messageItem.clearPayload();
		} else {
			if (messageItem.getSize() > maxSmallMessageSize) {
				messageItem.setBig(true);
				if (!messageItem.isStoredInDB()) {
					storeMessage(messageItem);
				}
				((MessageRequest)messageItem).detachBody();
			}
		}
	}

	/**
	 * Lists every master-queue item in order, followed by the byte total, count, marker and
	 * received cursor.
	 */
	public String toString() {
		String sep = ";";
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(destinationID);
		sb.append(')');
		sb.append(" MessageRepository = {");

		// masterQueue=(receivedMessages)
		sb.append("MQ:");
		sb.append('[');
		MessageRequest message = (MessageRequest) masterQueue
				.getFirstItem();
		while (message != null) {
			sb.append("\n  ");
			sb.append(QueuingEngineCommonImpl.messageToString(message));
			message = (MessageRequest) message.getNextPriorityQueueItem();
			if (message != null) {
				sb.append('|');
			}
		} 
		sb.append(']');
		sb.append("\n  ");

		sb.append("ATTRIBUTES:");
		sb.append("size=");
		sb.append(size);
		sb.append(sep);
		sb.append("count=");
		sb.append(masterQueue.size());
		sb.append(sep);
		sb.append("lastItem=");
		sb.append(QueuingEngineCommonImpl
				.messageToString((MessageRequest)lastItemForStandardWorkList));
		sb.append(sep);
		sb.append("recCursor=");
		sb.append(receivedCursor);
		sb.append('}');
		return sb.toString();
	}

}
