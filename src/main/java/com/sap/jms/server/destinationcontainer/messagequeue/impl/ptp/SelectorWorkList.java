package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.base.BaseDoublyLinkedList;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.util.PriorityQueueItem;

import javax.jms.JMSException;

/**
 * This class is a wrapper for SelectorWorkListBase.
 *
 */
public class SelectorWorkList extends SelectorWorkListBase implements WorkList {

    protected BaseDoublyLinkedList consumerViews = null;            // contains views registered to this class

    public SelectorWorkList(QueuingEngine queueEngine, MessageHandlePool handlePool, String selectorString) throws JMSException {
        super(queueEngine, handlePool, selectorString);
        consumerViews = new BaseDoublyLinkedList();
    }

    public int getSize() {
        // Size in bytes, not a message count.
        return super.sizeInBytes;
    }


    public void addConsumerView(ConsumerViewImpl consumerView) {
        this.consumerViews.addLastItem(consumerView);
    }


    public void removeConsumerView(ConsumerViewImpl consumerView) throws JMSException {
        this.consumerViews.removeElement(consumerView);

        // When the last consumer leaves, handles and cursor are released under the repository
        // lock and the worklist is unregistered, so a later consumer with the same selector gets
        // a new worklist.
        if ( this.consumerViews.isEmpty() ) {
            try {
                super.repositoryWriteSync.acquire();
            } catch(InterruptedException ie) {
                throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, ie);
            }

            try {
                super.clearWorkList();
                super.clearLastItems();
            } finally {
                super.repositoryWriteSync.release();
            }
            super.queueEngine.removeWorkList(this);
        }
    }


    /**
     * Returns the head without dequeuing it; removeFirstItem dequeues it. Returns null if the
     * queue is still empty after one fill-up.
     */
    public MessageItem getNextItem() throws JMSException {
        MessageHandle handle = null;
        MessageItem message = null;

        try {
            super.repositoryWriteSync.acquire();
        } catch(InterruptedException ie) {
            // Interruption while waiting for the repository lock surfaces as THREAD_INTERRUPTED.
            throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, ie);
        }

        try {
	        do {
	            handle = (MessageHandle) super.priorityQueue.getFirstItem();

	            // check wether the priority queue  is totally empty
	            if ( handle == null ) {     // there are no messages, try to fill up
	                super.repository.fillUpSelectorWorklist(this, this, false, super.fetchSize, super.messageSelector, MessageRepositoryImpl.MAX_PROCESS_CNT);

	                handle = (MessageHandle) super.priorityQueue.getFirstItem();

	                if ( handle == null )
	                    return null;
	    		}

	            message = super.repository.getMessage(handle);
	            int acknowledgedCount = message.getAcknowledgeCount();

	            // Heads that are acknowledged, being processed or undeliverable are discarded and
	            // their reference released until a deliverable one is found.
	            if ( acknowledgedCount < 1 && message.getProcessedCount() < 1  && !message.isUndeliverable())
	            	break;

	            super.priorityQueue.dequeue();
	            super.repository.decrementReferenceCounter(handle);
	            super.sizeInBytes -= message.getSize();

	             // if the messages has been acknowledged once we can remove it, it is already logically deleted
	            if (acknowledgedCount == MessageRepositoryImpl.MAX_ACKNOWLEDGE_CNT) {
	                // A message acknowledged exactly once is already logically deleted, so the
	                // repository may drop it now.
	                super.repository.checkAndRemoveMessage(message);
	            }
	        } while (true);

	        // check wether we should load the payload
	        if ( !message.isLoaded() )
	            loadBigMessage(message);
        } finally {
            super.repositoryWriteSync.release();
        }

        return message;
    }


    private void loadBigMessage(MessageItem messageItem) throws JMSException {
        super.repository.loadPayload(messageItem);
    }


    /**
     * Dequeues the head, subtracts its size, marks it in process and returns its handle to the
     * pool.
     */
    public void removeFirstItem() throws JMSException {
        try {
            super.repositoryWriteSync.acquire();
        } catch(InterruptedException ie ) {
            throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, ie);
        }

        try {
            MessageHandle handle = (MessageHandle) super.priorityQueue.dequeue();
            super.repository.decrementReferenceCounter(handle);
            super.sizeInBytes -= super.repository.getMessage(handle).getSize();

            super.repository.setMessageInProcess(handle);
            ((MessageHandleImpl) handle).removeMessageItem();

            super.handlePool.releaseObject(handle);
        } finally {
            super.repositoryWriteSync.release();
        }
    }


    public void unlockFirstItem() {
        return;
    }


    /**
     * Example: with sizeLimit 1000 and sizeInBytes reaching 1200, clearSpace(200) evicts from the
     * tail until at least 200 bytes are freed.
     */
    public void insertMessage(MessageItem messageItem) {
        this.addMessageInternal(messageItem, true);
        super.sizeInBytes += messageItem.getSize();
        if ( super.sizeInBytes > super.sizeLimit )
            this.clearSpace(super.sizeInBytes - super.sizeLimit);
    }


    public void noMoreMessages() {
        return;
    }


    public void newMessagesNotification() {
        ConsumerViewImpl consumerView = null;

        // Going from the last index down means a view removed during notification does not shift
        // the indices still to visit.
        for ( int i = this.consumerViews.size() - 1; i >= 0; --i ) {
            consumerView = (ConsumerViewImpl) this.consumerViews.getItem(i);
            consumerView.notifyStateListener();
        }
    }


    public ForwardQueueCursor getQueueCursor() {
        // The worklist is its own cursor.
        return this;
    }


    public boolean isUpdated() {
        return false;
    }


    public void addMessageInternal(MessageItem messageItem) {
        this.addMessageInternal(messageItem, false);
    }


    /** This is only a helper method for other methods to use its functionality */
    public void addMessageInternal(MessageItem messageItem, boolean insertAtCorrectPosition) {
        MessageHandleImpl messageHandle = (MessageHandleImpl) super.handlePool.getObject();
        messageHandle.setMessageItem(messageItem);           // set the message item

        int priority = messageItem.getPriority();
        boolean updateCursor = false;

        // now insert the handle to the priority queue
        if ( insertAtCorrectPosition )      // insert at correct position
        {
            super.priorityQueue.insert(messageHandle, priority);
            MessageHandle lastItemForPriority = (MessageHandle) super.priorityQueue.getLastItem(priority);
            if (messageHandle.equals(lastItemForPriority))
                updateCursor = true;
        }
        else
        {
            super.priorityQueue.enqueueWithPriority(messageHandle, priority);
            updateCursor = true;
        }

        if ( updateCursor )
           super.updateCursor(messageItem);

        super.repository.incrementReferenceCounter(messageHandle);
    }


    /**
     * Whole messages are removed, so more than requested may be freed. For example, a need of 200
     * with two 150-byte tail items removes both, clearing 300.
     */
    public void clearSpace(int sizeToClearInBytes) {
        int sizeCleared = 0;

        // remove lowest priority item whith highest pcounter
        PriorityQueueItem lastItem = super.priorityQueue.getLastItem();
        MessageItem lastMessageItem = null;

        while ( sizeCleared < sizeToClearInBytes && lastItem != null ) {
            lastMessageItem = super.repository.getMessage((MessageHandle) lastItem);
            sizeCleared += lastMessageItem.getSize();
            super.priorityQueue.deleteItem(lastItem);
            super.repository.decrementReferenceCounter(lastMessageItem);

            lastItem = super.priorityQueue.getLastItem();
        }

        super.sizeInBytes -= sizeCleared;

        if ( lastItem != null )
            lastMessageItem = super.repository.getMessage((MessageHandle) lastItem);
        else
            lastMessageItem = null;

        // The new tail, or null when the queue is empty, becomes the cursor.
        this.updateCursorAfterRemoval(lastMessageItem);       // this method handles the null value correctly
    }


    public MessageHandle getFirstItem() {
        return (MessageHandle) super.priorityQueue.getFirstItem();
    }


    public MessageHandle getLastItem() {
        return (MessageHandle) super.priorityQueue.getLastItem();
    }


    /**
     * Entries below the new tail's priority are dropped and their references released. For
     * example, with lowPriority 2 and tail priority 5, entries 2, 3 and 4 are cleared and
     * lowPriority becomes 5. The tail gains a reference as the new cursor entry, and the entry it
     * replaces loses its own. Each released item is offered for removal.
     */
    public void updateCursorAfterRemoval(MessageItem lastItem) {
        if ( lastItem != null ) {
            int priorityLastItem = lastItem.getPriority();

            for ( int i = super.lowPriority; i < priorityLastItem; ++i )   // set all the priority lower than the specified one to null
            {
                super.releaseLastItem(i);
            }

            super.lowPriority = priorityLastItem;
            super.releaseLastItem(priorityLastItem);
            super.lastItems[priorityLastItem] = lastItem;
            super.repository.incrementReferenceCounter(lastItem);
        }
        else            // completely clear the cursor
        {
            // Clears priorities up to 9, the JMS priority range.
            for ( int i = super.lowPriority; i < QueuingEngine.PRIORITIES_COUNT; ++i ) {
                super.releaseLastItem(i);
            }

            // 99 lies above every priority, so loops running from lowPriority to 10 do nothing
            // afterwards.
            super.lowPriority = INITIAL_PRIORITY;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        sb.append(super.repository.getDestinationID());
        sb.append(')');
        sb.append(" SelectorWorkList = {");
        super.toString(sb);
        sb.append('}');
        return sb.toString();
    }
}
