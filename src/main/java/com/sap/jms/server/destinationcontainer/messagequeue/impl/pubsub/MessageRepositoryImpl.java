package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.engine.lib.time.SystemTime;
import com.sap.engine.lib.util.ArrayLong;
import com.sap.engine.lib.util.HashMapLongObject;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursorImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessagesBidirectionalIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkListCallback;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.util.FixedPriorityDoublyLinkedQueue;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * This class provides the impl of the {@link MessageRepository} repository for TopicDestination
 *
 */
public class MessageRepositoryImpl implements MessageRepository {
	
    /**
     * These defaults are replaced by the instance configuration in the constructor.
     */
    public static final int DEFAULT_FETCH_SIZE = 1024; 
    
    public static final int DEFAULT_FETCH_SIZE_ON_STARTUP = 4096;

    public static final int DEFAULT_COUNT_LIMIT = 32000;

    public static final int DEFAULT_SIZE_LIMIT_IN_BYTES = 1048576;
    
    private PersistencyService m_persistency_service;
    private QueuingEngineCommonImpl queuingEngine = null;
    
    /** The priortity queue with the messages valid messages */
    private FixedPriorityDoublyLinkedQueue masterQueue = null;

    /** Direcotry with messages which have been delivered */
    private HashMapLongObject persistentHashMap = null;
    private HashMapLongObject nonPersistentHashMap = null;
    
    /** Cursor which tracks the max message received in the repository */
    private ForwardQueueCursor receivedCursor = null;
    
    /** PCounters of the last enqueued messages in the DB */
    private long[] lastEnqueuedPCounters;

    /** Array with pcounters used to skip selected messages */
    private ArrayLong tempPCounterStorage = null;
    
    /** The last retrieved message from towards the masterqueue  */
    private long lastPCounterBeforeMasterQueue = 0;
    
    /** The pcounter of the last message read int the most recent bultk read from DB */
    private long lastPCounterInMasterQueue = 0;
    
    private int destinationID = 0;
    
    /** Current size of the entire message repositort in bytes */
    private int size = 0;

    private boolean hasDurableSubscriber = false;

    /** the maximum number of messages in the repository */
    private int countLimit = DEFAULT_COUNT_LIMIT;

    /** the maximum size in bytes for the messages in the repository */
    private int sizeLimit = 0;
    
    /** The max number of messages to be fetched from the DB in one go */
    private int maxFetchSize = DEFAULT_FETCH_SIZE;

    /** The max number of messages in startup case */
    private int fetchSizeOnStartup = DEFAULT_FETCH_SIZE_ON_STARTUP;

    /**
     * if a message is greater than max smsll message size its than considered 'big',
     * its body will be not kept in memeory  
     */
    private int maxSmallMessageSize = 0;

	private LogService logService = null;

    /**
     * Constructor
     * @param serviceContext
     * @param destinationContext destination for which this MessageRepository has been created
     * @param queuingEngine
     * 
     * @throws JMSException if init operation fails
     */
	public MessageRepositoryImpl(ServiceContext serviceContext, DestinationContext destinationContext, QueuingEngineCommonImpl queuingEngine) throws JMSException {
    	this.destinationID = destinationContext.getID();
		this.m_persistency_service = serviceContext.getPersistencyService();
		this.logService = serviceContext.getLogService();
		this.queuingEngine = queuingEngine;
        
        JMSServerInstanceMBean info = serviceContext.getConfigurationService().getInstanceInfo();

        countLimit = info.getCountLimitInMasterQueue(); 
        maxFetchSize = info.getMaxFetchSizeInMasterQueue();
        fetchSizeOnStartup = info.getFetchSizeOnStartupInMasterQueue();
        setSizeLimit(info.getSizeLimitInMasterQueue());
        
        persistentHashMap = new HashMapLongObject();
        nonPersistentHashMap = new HashMapLongObject();
        // Ten priority levels, 0 to 9, as used by every per-priority array in this class.
        masterQueue = new FixedPriorityDoublyLinkedQueue(QueuingEngine.PRIORITIES_COUNT);
        tempPCounterStorage = new ArrayLong();
        
        hasDurableSubscriber = m_persistency_service.hasDurableTopicSubscribers(destinationID);
        // The highest stored pcounter per priority seeds the received cursor, so messages already
        // in the DB count as received.
        lastEnqueuedPCounters = m_persistency_service.getMaxPCountersFromTopic(destinationID);
        receivedCursor = new ForwardQueueCursorImpl(lastEnqueuedPCounters);
    }
    
    /** 
     * {@inheritDoc}
     */
    public void addMessage(MessageItem messageItem) throws JMSException {
    	
    	// This may already store the message and drop its body, so the checks below see
    	// isStoredInDB and do not store it twice.
    	applyMessageSizeLimits(messageItem);
    	
    	// Persistent messages are always written to the DB here; non-persistent ones only when
    	// they are not kept in the master queue.
    	if (messageItem.isPersistent() && !messageItem.isStoredInDB()) {
    		storeMessage(messageItem);
    	} 
    	
    	if (checkForEnqueueInMasterQueue(messageItem)) {
    		masterQueue.enqueueWithPriority(messageItem, messageItem.getPriority());
    		messageItem.setMasterQueueTimestamp(SystemTime.currentTimeMicros());
    		long pCounter = messageItem.getPCounter();
    		// Only raised, because an incoming message can fall inside the queue range;
    		// appendToMasterQueue sets it unconditionally.
    		if (pCounter > lastPCounterInMasterQueue) {
    			lastPCounterInMasterQueue = pCounter;
    		}
    		addInDirectory(messageItem);
    		
    		int messageSize = messageItem.getSize();
    		int newSize = size + messageSize;

    		// When the addition would pass sizeLimit, size is left as it was and the same number
    		// of bytes is cleared from the head of the queue.
    		if (newSize <= sizeLimit) {
    			size = newSize;
    		}else{
    			// Clear space which means that a certain suize has to be cleared in the masterqueue
    			clearSpace(messageSize); 
    		}
    	} else {
    		// A message kept out of the master queue has no in-memory copy, so it must be in the
    		// DB to be read later.
    		if (!messageItem.isStoredInDB()) {
    			storeMessage(messageItem);
    		}
    	}
    	
		// The received cursor moves for every message, queued or not, and gives
		// fillUpSelectorWorklist the highest pcounter that exists per priority.
		receivedCursor.updateCursor(messageItem.getPriority(), messageItem.getPCounter());
    }
    
    /**
     * Persists the message in the DB
     * @param messageItem
     * @throws JMSException
     */
    private final void storeMessage(MessageItem messageItem) throws JMSException {
        m_persistency_service.storeMessageInTopic((MessageRequest)messageItem);
        messageItem.setStoredInDB(true);
    }
    
    /** 
     * {@inheritDoc}
     */
    public void processUnacknowledgedMessages(MessagesBidirectionalIterator messageIterator) throws JMSException {
    }
    
	/** 
     * {@inheritDoc}
     */
    public void fillUpStandardWorklist(WorkListCallback callback, int fetchSize) throws JMSException {
    	// Not needed for topic 
    }

    /** 
     * {@inheritDoc}
     */
    public void fillUpSelectorWorklist(WorkListCallback callback, ForwardQueueCursor cursor, boolean isUpdated, int fetchSize, MessageSelector messageSelector, int maxProcessCount) throws JMSException {
    	int fromPriority = 0;
    	boolean isFilledUp = false;
    	if (isUpdated) {
			// Take the minimum -> start here.
			fromPriority = cursor.getMinRetrievedPriority();
		} else {
			// Start with the highest priority
			fromPriority = QueuingEngineCommonImpl.HIGEST_PRIORITY;
		}
		
		long[] lastPCounters = cursor.getMaxRetrievedPriorityCounters();
		long[] lastAvailablePCounters = receivedCursor.getMaxRetrievedPriorityCounters();

		// Priorities run from 9 down to 0, and every pcounter array is indexed by priority,
		// matching the 10 levels of the master queue.
		for (int i = fromPriority ; i >= 0; i--) {
			long lastPCounterForPriority = lastPCounters[i];
			
			// This priority is skipped once the consumer cursor has reached the highest pcounter
			// received for it.
			if (lastPCounterForPriority < lastAvailablePCounters[i]) {

				//Check if the last priority counter is less than the last message pulled into the masterqueue
				if (lastPCounterForPriority < lastPCounterBeforeMasterQueue || lastPCounterBeforeMasterQueue == 0) {
					// Retrieve all messages from the DB which are in the range of pcounterLastPriority and lastPCounterBeforeMasterQueue.
					// The priority is fixed -> meaning select messages of fixed priority only
					isFilledUp = selectFromDBFixedPriorityUpToLimit(i, lastPCounterForPriority, lastPCounterBeforeMasterQueue, fetchSize, callback, messageSelector, cursor);

					if (isFilledUp) {
						// Worklist is full -> return
						return;
					}
					// New last priority counter after finishing the select statemetn
					lastPCounterForPriority = lastPCounters[i];
				}

				/*
				 * For better understanding -> shifting position in a sequence from 
				 *  					PCounter1  PCounter2 
				 *  		-------------|----------|-----------| 
				 * 						Pointer	
				 * 		lastPCounterBeforeMasterQueue	lastPCounterinMasterQueue						
				 */

				// Check if the last pcounter lies within the range of the masterqueue
				// Then revert to iterator managed by the master queue 
				if (lastPCounterForPriority >= lastPCounterBeforeMasterQueue && lastPCounterForPriority < lastPCounterInMasterQueue) {
					isFilledUp = retrieveNextMessageFromMasterQueue(i, lastPCounterForPriority, callback, cursor, messageSelector);

					if (isFilledUp) {
						// Worklist is full      -> return
						return;
					}

					// New last priority counter after finishing the select statemetn
					lastPCounterForPriority = lastPCounters[i];
				}

				//Pick up messages from the DB, if the
				//lastPointer is bigger or equal than the lastSeenMax in the masterqueue
				if (lastPCounterForPriority >=  lastPCounterInMasterQueue) {
					//if the last priority counter differs from the last max master queue pcounter AND the masterqueue is not emtpy
					//Retrieve the next message from the DB without updating the masterqueue
					if (lastPCounterForPriority != lastPCounterInMasterQueue && masterQueue.size() != 0) {
						// Passing true would append rows that do not join the current tail of the
						// queue, so the queue is left unchanged here.
						isFilledUp = selectFromDBFixedPriority(i, lastPCounterForPriority, fetchSize, callback, messageSelector, cursor, false);
					} else {
						// messages have to be updated in the master queue
						isFilledUp = selectFromDBFixedPriority(i, lastPCounterForPriority, fetchSize, callback, messageSelector, cursor, true);
					}

					if (isFilledUp) {
						// Worklist is full      -> return
						return;
					}
				}
			}
		}
    }
    
    /** 
     * {@inheritDoc}
     */
    public MessageItem getMessage(MessageHandle handle) {
        return handle.getMessage();
    }

    /** 
     * {@inheritDoc}
     */
    public MessageItem getMessage(long priorityCounter) throws JMSException {
    	MessageItem message = getFromDirectory(priorityCounter);  
    	if (message == null) {
    		// For a message not in the directory, the range brackets priorityCounter by one on
    		// each side and at most one row is read.
    		PersistencyService.Iterator iterator = m_persistency_service.readMessagesFromTopic(destinationID, priorityCounter - 1l, priorityCounter + 1, 1, false);
    		try {
    			if (iterator.hasNext()) {
    				message = (MessageItem)iterator.next();
    				// Reloaded messages are subject to the same size rules as new ones.
    				applyMessageSizeLimits(message);
    			}
    		} finally {
    			iterator.close();
    		}
    	}
    	return message;
    }

    /** 
     * {@inheritDoc}
     */
    public void readBigHeaderBytes(MessageHandle handle) throws JMSException {
    	MessageItem messageItem = handle.getMessage();
    	// The message is read from the topic store by its own pcounter, so the handle's pcounter
    	// is written onto it first.
    	messageItem.setPCounter(handle.getPCounter());
    	loadPayload(messageItem);
    }
    
	public void loadPayload(MessageItem messageItem) throws JMSException {
		MessageRequest message = (MessageRequest)messageItem;
    	// Subtracting before the read and adding after makes size follow the change in the
    	// message's size. A message counted at 30 bytes that loads a 5000 byte body raises size by
    	// 4970.
    	size -= message.getSize();
    	m_persistency_service.readMessageBodyFromTopic(message);
    	size += message.getSize();
	}
	
	public void clearPayload(MessageItem messageItem) {
		// the payload is dropped, a fixed amount of bytes stays counted for the message
		size = size - messageItem.getSize() + MessageRequest.HOLLOW_SIZE;
		messageItem.clearPayload();
	}
    
    /** 
     * {@inheritDoc}
     */
    public MessageItem getLastItemForStandardWorkList() {
        return (MessageItem)this.masterQueue.getLastItem();
    }
    
    /** 
     * {@inheritDoc}
     */
    public void incrementReferenceCounter(MessageHandle handle) {
        incrementReferenceCounter(handle.getMessage());
    }

    /** 
     * {@inheritDoc}
     */
    public void decrementReferenceCounter(MessageHandle handle){
        decrementReferenceCounter(handle.getMessage());
    }
    
    /**
     * {@inheritDoc}
     */
    public void setMessageInProcess(MessageHandle handle) {
        //do nothing because there is no flag to set for topic repositories
    }

	/** 
     * {@inheritDoc}
     */
    public MessageItem getFirstFromMasterQueue() {
        return (MessageItem)this.masterQueue.getFirstItem();
    }
    
    /** 
     * {@inheritDoc}
     */
    public MessageItem getNextItem(MessageItem messageItem) {
        // Every item in the master queue is a PriorityQueueItem node, and the successor follows
        // queue order across priority boundaries, as used when searching higher priorities.
        return (MessageItem)messageItem.getNextPriorityQueueItem();
    }
    
    /** 
     * {@inheritDoc}
     */
    public int getSizeLimit() {
        return sizeLimit;
    }
    
    /** 
     * {@inheritDoc}
     */
    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        // Half the size limit; with a limit of 1048576 bytes, a message over 524288 bytes counts
        // as big.
        maxSmallMessageSize = sizeLimit / 2;
    }

    /** 
     * {@inheritDoc}
     */
    public int getCountLimit() {
        return countLimit;
    }

    /** 
     * {@inheritDoc}
     */
    public void setCountLimit(int countLimit) throws JMSException {
        // the count limit cannot be changed
    }

    /** 
     * {@inheritDoc}
     */
    public int size() {
        return size;
    }

    /** 
     * {@inheritDoc}
     */
    public void clearSpace(int sizeToClearInBytes) throws JMSException  {
        int sizeCleared = 0;
        while(sizeCleared < sizeToClearInBytes) {
            MessageItem firstMessage = (MessageItem)masterQueue.getFirstItem();
            
            if (firstMessage == null) {
            	break;
            }
            masterQueue.dequeue();
            // The pcounter of the last dequeued message marks where the DB-only range ends and the
            // master queue begins; zero means nothing has left the queue yet.
            lastPCounterBeforeMasterQueue = firstMessage.getPCounter();
            // Whole messages are dropped, so more than sizeToClearInBytes may be cleared; the loop
            // also ends early when the queue runs empty.
            sizeCleared += firstMessage.getSize();
            
            //remove the message from the directory if it is not referenced any more
            boolean removed = checkAndRemoveMessage(firstMessage);   
            if (removed) {              
                //store the message in the DB if not already done
                checkAndStoreMessage(firstMessage);
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    public void incrementReferenceCounter(MessageItem message) {
        message.incrementReferenceCount();     
    }


    /** 
     * {@inheritDoc}
     */
    public void decrementReferenceCounter(MessageItem message) {
    	message.decrementReferenceCount();
    }
    
    /** 
     * {@inheritDoc}
     */
    public void setMessageAcknowledged(MessageItem message) {
        
    }
    
    /** 
     * {@inheritDoc}
     */
    public void setMessageCommited(MessageItem message) throws JMSException {

    }
    
    /** 
     * {@inheritDoc}
     */
    public void setMessagesAcknowledged(MessageItem[] messages) {
    }
    
    /** 
     * {@inheritDoc}
     */
    public boolean checkAndRemoveMessage(MessageItem message) {
        boolean removed = false;
        // Any message whose pcounter lies between the first item and lastPCounterInMasterQueue
        // stays in the directory, whatever its reference count.
        if (!isMessageInMasterQueue(message)) {
            if (message.getReferenceCount() == 0) {
                removed = removeFromDirectory(message);       
            }
        } 
        return removed;
    }
    
    /** 
     * {@inheritDoc}
     */
    public int getCount() {
        return masterQueue.size();
    }
    
    /** 
     * {@inheritDoc}
     */
    public ForwardQueueCursor getReceivedCursor() {
        return receivedCursor;
    }
    
    /** 
     * {@inheritDoc}
     */
    public int getDestinationID() {
        return this.destinationID;
    }
    
    /**
     * {@inheritDoc}
     */
    public void notifyOfSubscribe() {
    	hasDurableSubscriber = true;
    }
    
    /**
     * {@inheritDoc}
     */
    public void notifyOfUnsubscribe() throws JMSException {
        // The DB is queried again because other durable subscribers may still remain after this
        // one leaves.
        hasDurableSubscriber = m_persistency_service.hasDurableTopicSubscribers(destinationID);
    }

    /**
     * {@inheritDoc}
     */
    public long getLastPCounterBeforeMasterQueue() {
    	return lastPCounterBeforeMasterQueue;
    }
    
    /**
     * {@inheritDoc}
     */
    public long getLastPCounterInMasterQueue() {
    	return lastPCounterInMasterQueue;
    }
    
    /**
     * {@inheritDoc}
     */
    public void checkAndStoreMessage(MessageItem messageItem) throws JMSException {
        if (!messageItem.hasExpired() && !messageItem.isStoredInDB()) {
            storeMessage(messageItem);
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    public int getNumPersistentMessages() {
    	return persistentHashMap.size();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getNumNonPersistentMessages() {
    	return nonPersistentHashMap.size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDurableSubscriber() {
    	return hasDurableSubscriber;
    }

    /**
     * Adds a message in the directory (HashMap)
     * @param messageItem
     */
    private void addInDirectory(MessageItem messageItem) {
    	// Messages are split by persistence into two maps keyed by pcounter; lookups try the
    	// persistent map first.
    	if (messageItem.isPersistent()) {
            persistentHashMap.put(messageItem.getPCounter(), messageItem);
        } else {
        	nonPersistentHashMap.put(messageItem.getPCounter(), messageItem);
        }
    }
    
    /**
     * Retrieves the message with the corresponding id, it looks first in the persistent messages, then in the non-persistent ones
     * @param priorityCounter 
     * @return the message or null if not found
     */
    private MessageItem getFromDirectory(long priorityCounter) {
        MessageItem itemFromHashtable = null;

        //First try to find it among the persistent messages
        itemFromHashtable = (MessageItem)persistentHashMap.get(priorityCounter);
        if (itemFromHashtable == null) {
            //The message was not found and we try to find it among the non-persistent messages
        	itemFromHashtable = (MessageItem)nonPersistentHashMap.get(priorityCounter);
        } 
        return itemFromHashtable;
    }
    
    /**
     * Removes the message with the corresponding id from the directory, if it was found.
     * @param messageItem the message to be removed
     * @return true if the message was found and removed
     */
    private boolean removeFromDirectory(MessageItem messageItem) {
        long pCounter = messageItem.getPCounter();
        Object returnedObject = null;
        if (messageItem.isPersistent()) {
            returnedObject = persistentHashMap.remove(pCounter);
        }else{
        	returnedObject = nonPersistentHashMap.remove(pCounter);
        }
        return returnedObject != null;
    }
    
    /**
     * For a pcounter that is already in the directory, the stored instance is returned and the
     * freshly read copy is dropped, so the worklist, the master queue and the reference counts all
     * share one object per message. Callers must go on with the returned item, not the argument.
     */
    private MessageItem checkAndAddInDirectory(MessageItem messageItem) {
        long pCounter = messageItem.getPCounter();
        
        MessageItem itemFromHashtable = null;
        if (messageItem.isPersistent()) {
            itemFromHashtable = (MessageItem)persistentHashMap.get(pCounter);
            if (itemFromHashtable != null) {
                //The message was found return and replace
            	messageItem = itemFromHashtable;
            } else {
                //message not found in the directory
                persistentHashMap.put(pCounter, messageItem);
            }
        } else {
            itemFromHashtable = (MessageItem)nonPersistentHashMap.get(pCounter);
            if (itemFromHashtable != null) {
                //The message was found return and replace
            	messageItem = itemFromHashtable;
            }else{
                //message not found in the directory
            	nonPersistentHashMap.put(pCounter, messageItem);
            }
        }
        return messageItem;
    }
    
    /**
     * Retrieves  the next message from the masterqueue for the given priority through 
     * the iterator
     * @param fixedPriority
     * @param pcounterLastPriority 
     * @param callback 
     * @param cursor
     * @param messageSelector
     * @return the result of adding the message to the worklist, false if no message was found
     */
    private boolean retrieveNextMessageFromMasterQueue(int fixedPriority, long pcounterLastPriority, 
                            WorkListCallback callback, ForwardQueueCursor cursor, MessageSelector messageSelector) throws JMSException {
    	MessageItem messageItem = null;
        // Zero means the head of the queue has never been dequeued, so the pointer is placed
        // relative to the first queued item.
        if (lastPCounterBeforeMasterQueue == 0) {
        	// no message has been removed from the master queue yet
        	
        	// nothing to retrieve if the master queue is empty
        	if (masterQueue.size() == 0) {
        		return false;
        	}
        	
            long firstPCounterInMasterQueue = ((MessageItem)masterQueue.getFirstItem()).getPCounter();
            
            if (pcounterLastPriority < firstPCounterInMasterQueue) {
                //Place the pointer in the masterqueue such that it will pick up the first item
            	messageItem = (MessageItem)masterQueue.getFirstItem();
            } else {
            	MessageItem lastMessage = null;
            	if (pcounterLastPriority == QueuingEngineCommonImpl.INITIAL_PCOUNTERS[fixedPriority]) {
            		// No message of this priority has been retrieved yet:
            		// take the last item of the next higher priority queue, its successor is the first message of this priority
            		for(int i = fixedPriority + 1; i < QueuingEngine.PRIORITIES_COUNT; i++) {
            			lastMessage = (MessageItem)masterQueue.getLastItem(i);
            			if (lastMessage != null) {
            				break;
            			}
            		}
            	} else {
					lastMessage = getFromDirectory(pcounterLastPriority);
            	}
            	
            	if (lastMessage != null) {
					//Place the pointer in the masterqueue such that it will pick up the next item of the last message retrieved
                    messageItem = getNextItem(lastMessage);
            	}
            }
        } else {
        	
        	// A cursor exactly at the dequeue boundary continues with the queue head; a head of
        	// another priority is filtered out below.
        	if (pcounterLastPriority == lastPCounterBeforeMasterQueue) {
        		//Place the pointer in the masterqueue such that it will pick up the first item
        		messageItem = (MessageItem)masterQueue.getFirstItem();
        	} else {
        		MessageItem lastMessage = getFromDirectory(pcounterLastPriority);

        		if (lastMessage != null) {
        			//Place the pointer in the masterqueue such that it will pick up the next item of the last message retrieved
        			messageItem = getNextItem(lastMessage);
        		}
        	}
        }

        MessageItem lastMessageChecked = null;
        // Expired messages and messages rejected by the selector are skipped, but only within
        // fixedPriority; the walk stops at the first item of another priority.
        while ((messageItem != null) && (messageItem.getPriority() == fixedPriority) 
                                                && (messageItem.hasExpired() || (messageSelector != null &&!messageSelector.matches((MessageRequest)messageItem)))) {    
            lastMessageChecked = messageItem;
            messageItem = getNextItem(messageItem);
        }
        
        // The cursor moves only when the walk runs off the end of the queue; a walk ended by a
        // change of priority leaves it unchanged.
        if (messageItem == null && lastMessageChecked != null) {
        	cursor.updateCursor(lastMessageChecked);
        }
        
        // False here with no message of this priority lets the caller go on to read the DB.
        if ( messageItem != null && messageItem.getPriority() == fixedPriority) {
			return callback.addMessage(messageItem);
		}
        return false;   
    }
    
  
    /**
     * Selects messages from the DB for the given priortity starting after
     * the pcounterlastPriority. The priortiy is fixed which means that ony
     * messages of the given priotioty will be selected
     * @param priority
     * @param pcounterlastPriority
     * @param fetchSize
     * @param callback
     * @param messageSelector
     * @param cursor
     * @param updateMasterQueue
     * @return true if the worklist is full
     * @throws JMSException
     */
    private boolean selectFromDBFixedPriority(int priority, long pcounterlastPriority, int fetchSize, 
                WorkListCallback callback, MessageSelector messageSelector, ForwardQueueCursor cursor, boolean updateMasterQueue) 
                                                                    throws JMSException {

        MessageItem messageItem = null;
		MessageItem lastItemRead = null;
		boolean workListFilled = false;
		int resultSetCounter = 0; 

		PersistencyService.Iterator iterator = null;
		try {
			iterator = m_persistency_service.readMessagesFromTopic(destinationID, pcounterlastPriority,
					QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[priority], fetchSize, false);

			if (!iterator.hasNext()) {
				if (!workListFilled && lastItemRead != null) {
					// if we found no message  
					cursor.updateCursor(lastItemRead);
				}
			} else {
				while(iterator.hasNext()) {
					messageItem = (MessageItem)iterator.next();
					applyMessageSizeLimits(messageItem);
					
					resultSetCounter++;

					if (!workListFilled) {
						if (messageSelector == null || messageSelector.matches((MessageRequest)messageItem)) {
							MessageItem directoryItem = checkAndAddInDirectory(messageItem);
							if (!callback.addMessage(directoryItem)) {
								workListFilled = true;
								if (lastItemRead != null) {
									cursor.updateCursor(lastItemRead);
								}
								
								// Without a master queue update the read can stop at a full
								// worklist. With an update it goes on to the end of the result
								// set, so the whole batch is appended to the queue.
								if (!updateMasterQueue){
									return workListFilled;
								}
							}
						} 
					}

					// Each row read is appended to the master queue, which moves
					// lastPCounterInMasterQueue to that row.
					if (updateMasterQueue) {
						// keep the message bytes on the instance held in the directory
						MessageItem directoryItem = checkAndAddInDirectory(messageItem);
						// The directory instance may have had its body dropped, while the row just
						// read carries one; the bytes are copied over so the queued instance has a
						// body.
						byte[] messageBytes = directoryItem.getMessageBytes();
						if (messageBytes == null) {
							messageBytes = messageItem.getMessageBytes();
							if (messageBytes != null) {
								directoryItem.setMessageBytes(messageBytes, 0, messageBytes.length);
							}
						}
						
						updateMasterQueue(directoryItem);
					}
					
					lastItemRead = messageItem;
				}
				
				pcounterlastPriority = messageItem.getPCounter(); 
				// As in selectFromDBFixedPriorityUpToLimit, the cursor moves to the last row read
				// even when the selector rejected it, so non-matching rows are not read again.
				if (!workListFilled) {
					cursor.updateCursor(lastItemRead);
				}
			}
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return workListFilled;
   
    }
    
    /**
     * Selects only a subset of messages defined by the upper and lower limit.
     * The priority is fixed which means that only messages of the given priority will be selected
     * @param priority
     * @param pcounterlastPriority
     * @param pcounterMaxLimit
     * @param fetchSize
     * @param callback
     * @param messageSelector
     * @param cursor
     * @return true if the worklist is full
     * @throws JMSException
     */
    private boolean selectFromDBFixedPriorityUpToLimit(int priority, long pcounterlastPriority, long pcounterMaxLimit, int fetchSize, 
                WorkListCallback callback, MessageSelector messageSelector, ForwardQueueCursor cursor) throws JMSException {
        MessageItem messageItem = null;
        MessageItem lastItemRead = null;
        int resultSetCounter = 0; 
        boolean workListFilled = false;
        // Zero means nothing has been dequeued yet; the bound is then the first pcounter in the
        // master queue, capped at the priority's upper limit.
        if (pcounterMaxLimit != 0) {
        	//The upper bound for the select
        	pcounterMaxLimit = Math.min(pcounterMaxLimit + 1, QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[priority]);
        } else {
        	if (masterQueue.size() == 0 ) {
        		return workListFilled;
        	} else {
        		pcounterMaxLimit = Math.min(((MessageItem)masterQueue.getFirstItem()).getPCounter(), QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[priority]);
        	}
        }
        		
        //Read further until enough messages were read or the upper limit is reached,
        //also when the selector evaluates to false on all messages in the result set.
        while (resultSetCounter < fetchSize && pcounterlastPriority + 1 < pcounterMaxLimit) {
            PersistencyService.Iterator iterator = null;
            try { 
                iterator = m_persistency_service.readMessagesFromTopic(destinationID, pcounterlastPriority, pcounterMaxLimit, fetchSize, false);

                if (!iterator.hasNext()) {
                	if (!workListFilled && lastItemRead!=null) {
                		//if we found no messages  
                		cursor.updateCursor(lastItemRead);
                	}
                	return workListFilled;
                } else {
                    while(iterator.hasNext()) {
                        messageItem = (MessageItem)iterator.next();
                        applyMessageSizeLimits(messageItem);
                        
                        resultSetCounter++;
                        
                        if(!workListFilled) {
                            if (messageSelector == null || messageSelector.matches((MessageRequest)messageItem)) {
                            	MessageItem directoryItem = checkAndAddInDirectory(messageItem);
                                if (!callback.addMessage(directoryItem)) {
                                    workListFilled = true;
                                    if (lastItemRead != null) {
                                        cursor.updateCursor(lastItemRead);
                                    }
                                    return workListFilled;
                                }
                            } 
                        }
                        lastItemRead = messageItem;
                    }
                    pcounterlastPriority = messageItem.getPCounter();
                }
            } finally {
                if (iterator != null) {
                    iterator.close();
                }
            }
        }
    
        // The cursor moves to the last row read even when the selector rejected it, so
        // non-matching rows are not read again.
        if (lastItemRead != null) {
        	cursor.updateCursor(lastItemRead);
        }
       
		return workListFilled;
    }
    
    private void updateMasterQueue(MessageItem messageItem) throws JMSException {
        appendToMasterQueue(messageItem);
    }
    
    private void appendToMasterQueue(MessageItem messageItem) throws JMSException {
        int messageSize = messageItem.getSize();
        
        messageItem = checkAndAddInDirectory(messageItem);
        //add on top of master queue
        masterQueue.enqueueWithPriority(messageItem, messageItem.getPriority());
        lastPCounterInMasterQueue = messageItem.getPCounter();
        messageItem.setMasterQueueTimestamp(SystemTime.currentTimeMicros());
        int newSize = size + messageSize;
        // Same rule as in addMessage: within the limit the size grows, otherwise that many bytes
        // are cleared from the head.
        if (newSize <= sizeLimit) {
            size = newSize;
        } else {
            // clear space for the size already added 
            clearSpace(messageSize);
        }
    }
    
    /**
     * Returns true if the message is in the range of the masterQueue
     * @param message
     * @return
     */
    private boolean isMessageInMasterQueue(MessageItem message) {
    	return compareWithMasterQueueRange(message) == 0;
    }

    /**
     * Returns 
     *  		-1 	=>  if message pcounter is less than first item in mq
     *  		1	=>  if the mq is empty or message pcounter is greater than last item in mq
     *  		0	=>  if message pcounter is within [first, last] items of mq
     * @param message
     * @return
     */

    private int compareWithMasterQueueRange(MessageItem message) {
        long pCounter = message.getPCounter();
        // An empty queue counts as "above" the range, so isMessageInMasterQueue is false and such
        // messages can leave the directory.
        if (masterQueue.size() == 0 || pCounter > lastPCounterInMasterQueue) {
        	return 1;
        }
        if (pCounter < ((MessageItem)masterQueue.getFirstItem()).getPCounter()) {
        	return -1;
        }
        return 0;
    }
    
    /**
     * Returns true if the message is in the range of the master queue
     * @param newMessage
     * @return
     */
    private boolean checkForEnqueueInMasterQueue(MessageItem newMessage) {
    	// If the masterqueue is empty => the message is not enqueued there
    	// If the masterqueue is not empty the message should be enqueued  => is it only if it is in the range of the master queue
    	boolean enqueueInMQ = true;
    	// While the queue is empty, incoming messages stay out of it, so only appendToMasterQueue
    	// during a DB read can start filling it.
    	if (masterQueue.size() == 0) {
    		enqueueInMQ = false;
    	} else {
			// check if the message sequence is within the masterqueue
    		int positionInMQ = compareWithMasterQueueRange(newMessage);
    		// A message below the queue's first item is still enqueued if it is not older than the
    		// last message dequeued from the head.
    		if (positionInMQ < 0 && lastPCounterBeforeMasterQueue > newMessage.getPCounter()) {
    			// If the last known sequence number is greater than this  message then we do not add it to the mq
    			enqueueInMQ = false;
    		} else if (positionInMQ > 0){
    			// mssage is greater that the last message in the MQ 
				// check if the last retrieved priority counter is complete
				int prioMsg = newMessage.getPriority();
				// The priority is derived from the pcounter itself, so pcounters of different
				// priorities occupy separate ranges.
				int lastPrioMQ = QueuingEngineCommonImpl.getPriority(lastPCounterInMasterQueue);
				// A message past the end of the queue is appended only if the queue is contiguous
				// with the DB. The queue's last pcounter must have reached the DB maximum for its
				// own priority, and no priority from just below it down to the message's priority
				// may hold stored messages. If the message's priority is above lastPrioMQ, the
				// loop does not run and the message is enqueued.
				if (lastPCounterInMasterQueue >= lastEnqueuedPCounters[lastPrioMQ]) {
					for (int i = lastPrioMQ - 1; i >= prioMsg; i--) {
						if (lastEnqueuedPCounters[i] > QueuingEngineCommonImpl.INITIAL_PCOUNTERS[i]) {
							// don't update MQ, because missing a message with a lower prio
							return false;
						}
					}					
				} else {
					// don't update MQ, because missing a message with this prio or a higher prio 
					return false;
				}
    		}
    	}
    	return enqueueInMQ;
    }

    /**
     * {@inheritDoc}
     */
	public int getMaxFetchSize() {
		return maxFetchSize;
	}

	/**
     * {@inheritDoc}
     */
	public void setMaxFetchSize(int maxFetchSize) {
		this.maxFetchSize = maxFetchSize;
	}
	
	/**
     * {@inheritDoc}
     */
	public int getFetchSizeOnStartup() {
		return fetchSizeOnStartup;
	}

	/**
     * {@inheritDoc}
     */
	public void setFetchSizeOnStartup(int fetchSizeOnStartup) {
		this.fetchSizeOnStartup = fetchSizeOnStartup;
	}
	
	/**
	 * {@inheritDoc}
	 */
    public Enumeration getMasterQueueElements() {
        return masterQueue.elements();
    }

    /**
     * Applies size limits for messages
     * @param messageItem the message on which the size limits should be applied
     */
	private void applyMessageSizeLimits(MessageItem messageItem) throws JMSException {
        // A message whose header alone exceeds the small size is written to the DB before its
        // whole payload is dropped, so it can be reloaded through readBigHeaderBytes.
        if (messageItem.getHeaderSize() > maxSmallMessageSize) {
        	messageItem.setIsBigHeader(true);
        	messageItem.setBig(true);
        	if (!messageItem.isStoredInDB()) {
        		storeMessage(messageItem);
        	}
        	messageItem.clearPayload();
        } else if  (messageItem.getSize() > maxSmallMessageSize) {		
        	messageItem.setBig(true);
        	if (!messageItem.isStoredInDB()) {
        		storeMessage(messageItem);
        	}
        	((MessageRequest)messageItem).detachBody();
        }
    }
}
