/*
 * Buffers one subscriber's message handles by priority, and serves as the cursor that the
 * repository fills in batches through addMessage and updateCursor. A consumer view drains it
 * through getNextItem and removeFirstItem. Each queued message takes a repository reference when
 * added and releases it when removed or cleared, and each handle is borrowed from a pool and
 * returned to it. lastPCounters and minRetrievedPriority record how far retrieval has gone, and
 * the compareTo methods use them to order this cursor against a position or another cursor.
 * sizeInBytes is checked against sizeLimit to cap how much each fill adds.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.engine.lib.util.base.LinearItemAdapter;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.util.FixedPriorityDoublyLinkedQueue;

import java.util.Enumeration;

import javax.jms.JMSException;

public class WorkListImplBase extends LinearItemAdapter
	implements WorkList, ForwardQueueCursor
{
	public static final int DEFAULT_FETCH_SIZE = 64;
	// 128 KB
	public static final int DEFAULT_SIZE_LIMIT = 131072;
	
	/**
	 * Passed to fillUpSelectorWorklist in place of a process count.
	 */
	public static final int PROCESS_COUNT_IGNORED = -1;
	
	
	protected QueuingEngine queueEngine = null;
	protected FixedPriorityDoublyLinkedQueue priorityQueue = null;
	protected MessageRepository repository = null;
	protected MessageSelector messageSelector = null;
	protected MessageHandlePool handlePool = null;
	protected String selectorString = null;
	protected ConsumerViewImpl consumerView = null;
	/**
	 * Holds the highest priority counter retrieved for each priority; the array may be supplied by
	 * the caller and is then shared with it.
	 */
	protected long[] lastPCounters = null;
	
	/**
	 * Only decreases, because updateCursor lowers it when it sees a smaller priority.
	 */
	protected int minRetrievedPriority = 99;
	protected int fetchSize = DEFAULT_FETCH_SIZE;
	protected int sizeLimit = DEFAULT_SIZE_LIMIT;
	protected int sizeInBytes = 0;
	
	
	public WorkListImplBase(QueuingEngine mq, MessageHandlePool handlePool,
		String selectorString, long connectionID, int subscriberID, 
		boolean b_isSubscriberNoLocal) throws JMSException
	{
		this(mq, handlePool, selectorString, connectionID, subscriberID, 
			b_isSubscriberNoLocal, new long[QueuingEngine.PRIORITIES_COUNT]);
	}

	
	public WorkListImplBase(QueuingEngine mq, MessageHandlePool handlePool,
		String selectorString, long connectionID, int subscriberID, 
		boolean b_isSubscriberNoLocal, long[] lastAckRcvPCounters) throws JMSException
	{
		this.queueEngine = mq;
		this.priorityQueue = new FixedPriorityDoublyLinkedQueue(QueuingEngine.PRIORITIES_COUNT);
		this.repository = mq.getRepository();
		
		// noLocal with a selector, noLocal alone, and otherwise the selector string alone, which
		// may be null.
		if (selectorString != null && b_isSubscriberNoLocal)
		{
			this.messageSelector = new MessageSelector(repository, 
				selectorString, connectionID, subscriberID, b_isSubscriberNoLocal);
		}
		else if (b_isSubscriberNoLocal)
		{
			this.messageSelector = new MessageSelector(repository, 
				connectionID, subscriberID, b_isSubscriberNoLocal);
		}
		else
		{
			this.messageSelector = new MessageSelector(repository, selectorString);
		}
		
		this.handlePool = handlePool;
		this.selectorString = selectorString;
		this.lastPCounters = lastAckRcvPCounters;
	}
	
	
	public String getSelectorString()
	{
		return this.selectorString;
	}
	
	
	public MessageSelector getMessageSelector()
	{
		return messageSelector;
	}
	
	
	public int getSize()
	{
		return this.sizeInBytes;
	}
	
	
	public void addConsumerView(ConsumerViewImpl consumerView)
	{
		// Only one view is held, and a later call replaces it.
		this.consumerView = consumerView;
	}
	
	
	public void removeConsumerView(ConsumerViewImpl consumerView)
		throws JMSException
	{
		// The parameter is ignored; every queued message is released, and then the worklist is
		// deregistered from the engine.
		clearWorkList();
		queueEngine.removeWorkList(this);
	}
	
	
	public MessageItem getNextItem() throws JMSException
	{
		MessageHandle handle = null;
		MessageItem messageItem = null;
		
		for (handle = (MessageHandle) priorityQueue.getFirstItem();
			handle != null;
			handle = (MessageHandle) priorityQueue.getFirstItem())
		{
			messageItem = repository.getMessage(handle);
			
			// Expired messages at the head are dropped without being marked in process, and the
			// loop retries with the new head.
			if (messageItem.hasExpired())
			{
				removeFirstItemInternal(false);
				continue;
			}
			
			break;
		}

		// The queue is empty, so a fill is requested from the repository and the head is read
		// again; the returned item stays queued until removeFirstItem.
		if (handle == null)
		{
			// there are no more messages in the worklist
			repository.fillUpSelectorWorklist(this, this, false, fetchSize, messageSelector, PROCESS_COUNT_IGNORED);

			handle = (MessageHandle) priorityQueue.getFirstItem();

			if (handle != null)
			{
				messageItem = repository.getMessage(handle);
			}
			else
			{
				messageItem = null;
			}
		}
		
		if (messageItem != null)
		{
			if (messageItem.isBig())
			{
			}
		}
		
		return messageItem;
	}

	
	public void removeFirstItem() throws JMSException
	{
		removeFirstItemInternal(true);
	}
	
	
	public void unlockFirstItem()
	{
		// Dummy
	}
	
	
	public void insertMessage(MessageItem messageItem)
	{
		// Dummy
	}
	
	
	public ForwardQueueCursor getQueueCursor()
	{
		return this;
	}
	
	
	public boolean isUpdated()
	{
		return false;
	}
	

	public Enumeration elements()
	{
		return priorityQueue.elements();
	}
	
	
	public Enumeration elements(int priority)
	{
		return priorityQueue.elements(priority);
	}
	
	
	public int getBufferSizeLimit()
	{
		return sizeLimit;
	}
	

	public void setBufferSizeLimit(int sizeLimit)
	{
		this.sizeLimit = sizeLimit;
	}

	
	public boolean addMessage(MessageItem messageItem)
	{
		int newSize = sizeInBytes + messageItem.getSize();
		// A message is always accepted into an empty queue, even if it is larger than the limit.
		// With limit 131072, a 200000-byte first message is accepted, and every later add is then
		// refused until the size falls.
		if (priorityQueue.size() > 0 && newSize > sizeLimit)
		{
			return false;
		}
		
		addMessageInternal(messageItem);
		sizeInBytes = newSize;
		
		return true;
	}
	
	
	public void noMoreMessages()
	{
		// Dummy
	}
	
	
	public void newMessagesNotification()
	{
		// This relies on addConsumerView having been called beforehand.
		consumerView.notifyStateListener();
	}
	
	
	public long[] getMaxRetrievedPriorityCounters()
	{
		return this.lastPCounters;
	}
	
	
	public int getMinRetrievedPriority()
	{
		return minRetrievedPriority;
	}
	
	
	public MessageItem[] getMaxRetrievedMsgItems()
	{
		// Not implemented!
		throw new UnsupportedOperationException();
	}
	
	
	public void updateCursor(int priority, long priorityCounter)
	{
		// The last value written wins, with no check that it is higher than the previous one.
		lastPCounters[priority] = priorityCounter;
		
		if (priority < minRetrievedPriority)
		{
			minRetrievedPriority = priority;
		}
	}
	
	
	public void updateCursor(MessageItem messageItem)
	{
		int priority = messageItem.getPriority();
						
		lastPCounters[priority] = messageItem.getPCounter();
		
		if (priority < minRetrievedPriority)
		{
			minRetrievedPriority = priority;
		}
	}
	
	
	public int compareTo(int priority, long priorityCounter)
	{
		// A position with a priority above minRetrievedPriority counts as already passed. For
		// example, minimum 2 and priority 5 gives 1; equal priorities are decided by the counter.
		if (minRetrievedPriority < priority)
		{
			return 1;
		}
		else if (minRetrievedPriority > priority)
		{
			return -1;
		}
		else
		{
			if (lastPCounters[priority] < priorityCounter)
			{
				return -1;
			}
			else if (lastPCounters[priority] > priorityCounter)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
	
	
	public boolean isUpdatedWithMessageAfter(int priority, long priorityCounter)
	{
		// Checks the given priority and every lower one for a retrieved counter past
		// priorityCounter.
		for (int i = priority; i >= 0; i--)
		{
			if (lastPCounters[i] > priorityCounter)
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	public int compareTo(ForwardQueueCursor cursor)
	{
		if (cursor == null)
		{
			return 1;
		}
		
		long[] pCounters = cursor.getMaxRetrievedPriorityCounters();
		
		// Scans from the highest priority index down, and the first priority that differs decides;
		// the other cursor's array is assumed to be at least as long.
		for (int i = lastPCounters.length - 1; i >= 0; i--)
		{
			if (lastPCounters[i] < pCounters[i])
			{
				return -1;
			}
			else if (lastPCounters[i] > pCounters[i])
			{
				return 1;
			}
		}
		
		return 0;
	}
	
	
	protected void clearWorkList() throws JMSException
	{
		// Every queued message is released the same way as in removeFirstItemInternal, but none is
		// marked in process.
		MessageHandle handle = (MessageHandle) priorityQueue.getFirstItem();
		MessageHandle tempHandle = null;
		MessageItem messageItem = null;
		
		while (handle != null)
		{
			messageItem = repository.getMessage(handle);
			// get next handle in priorityQueue before releasing the
			// current queued handle:
			tempHandle = (MessageHandle) handle.getNextPriorityQueueItem();
			
			// The next handle was read first because the current handle goes back to the pool
			// below.
			repository.decrementReferenceCounter(messageItem);
			
			boolean b_removed = repository.checkAndRemoveMessage(messageItem);

			if (b_removed)
			{
				repository.checkAndStoreMessage(messageItem);
			}

			((MessageHandleImpl) handle).removeMessageItem();
			handlePool.releaseObject(handle);
			
			handle = tempHandle;
		}
		
		// Empties the queue itself once all its handles have been returned.
		priorityQueue.clear();
	}

	
	protected void addMessageInternal(MessageItem messageItem)
	{
		// Order matters here: the handle is filled, queued by priority, recorded in the cursor,
		// and then the repository reference is taken, which a later removal releases.
		MessageHandleImpl handle = (MessageHandleImpl) handlePool.getObject();
		handle.setMessageItem(messageItem);
		int priority = messageItem.getPriority();
		
		priorityQueue.enqueueWithPriority(handle, priority);
		updateCursor(messageItem);
		repository.incrementReferenceCounter(messageItem);
	}
	
	
	protected void removeFirstItemInternal(boolean setInProcess) 
		throws JMSException
	{
		MessageHandle handle = (MessageHandle) priorityQueue.dequeue();
		MessageItem messageItem = null;

		if (handle != null)
		{
			messageItem = repository.getMessage(handle);
			repository.decrementReferenceCounter(messageItem);
			
			// Only removeFirstItem marks the message in process; expired messages skipped by
			// getNextItem are not marked.
			if (setInProcess)
			{
				repository.setMessageInProcess(handle);
			}

			boolean b_removed = repository.checkAndRemoveMessage(messageItem);
			
			if (b_removed)
			{
				repository.checkAndStoreMessage(messageItem);
			}

			((MessageHandleImpl) handle).removeMessageItem();
			handlePool.releaseObject(handle);
			
			// Reverses the byte count that addMessage added, which lets later fills add more.
			sizeInBytes -= messageItem.getSize();
		}
	}
}
