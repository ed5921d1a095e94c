package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.base.LinearItemAdapter;
import com.sap.engine.lib.util.concurrent.Sync;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkListCallback;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.util.FixedPriorityDoublyLinkedQueue;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * The work list is a priority queue of all messages that are selected by a
 * selector and are deliverable to a consumer. Each consumer must use its own
 * work list as the list maintains a cursor in the repository master queue to
 * process messages. The work list caches message handles from the repository.
 */
public abstract class SelectorWorkListBase extends LinearItemAdapter implements ForwardQueueCursor, WorkListCallback  {
  
    protected QueuingEngine queueEngine = null;
    protected FixedPriorityDoublyLinkedQueue priorityQueue = null;
    protected MessageRepository repository = null;
    protected MessageSelector messageSelector = null;
    protected MessageItem[] lastItems = null;
    /**
     * Starts above any priority index so the first updateCursor always lowers it. It is only ever
     * lowered, never raised.
     */
    protected int lowPriority = INITIAL_PRIORITY;
    protected int fetchSize = DEFAULT_FETCH_SIZE;
    protected int sizeLimit = DEFAULT_SIZE_LIMIT; 
    protected int sizeInBytes = 0;
    protected MessageHandlePool handlePool = null;
    protected String selectorString = null;

    protected Sync repositoryReadSync = null;
    protected Sync repositoryWriteSync = null;

    public static final int DEFAULT_FETCH_SIZE = 64;
    //128Ki
    public static final int DEFAULT_SIZE_LIMIT = 128 << 10; 
    /**
     * Creates a new message listbased on the selector 
     * @param selectorString a selector as a string
     */
    public SelectorWorkListBase(QueuingEngine queueEngine, MessageHandlePool handlePool, String selectorString) throws JMSException {
        this.queueEngine = queueEngine;
        this.repository = queueEngine.getRepository();
        // The repository must be a MessageRepositoryImpl, or this cast throws ClassCastException.
        this.repositoryWriteSync = ((MessageRepositoryImpl)this.repository).getWriteLock();
        this.handlePool = handlePool;
        this.selectorString = selectorString;
        // Ten priority levels. lastItems below is indexed directly by priority, so priorities must
        // be 0..9.
        this.priorityQueue = new FixedPriorityDoublyLinkedQueue(QueuingEngine.PRIORITIES_COUNT);
        this.lastItems = new MessageItem[QueuingEngine.PRIORITIES_COUNT];
        this.messageSelector = new MessageSelector(repository, selectorString);
    }

    /**
     * Gets the selector as a string.
     *   
     * @return The selector string.
     */
    public String getSelectorString() {
        return this.selectorString; 
    }

    /**
     * Gets the message selector.
     *   
     * @return The message selector.
     */
    public MessageSelector getMessageSelector() {
        return this.messageSelector; 
    }

    /**
     * Adds the given message to the appropriate internal structure - priority or simple queue.
     * 
     * @param messageItem The message item to be added.
     */
    public abstract void addMessageInternal(MessageItem messageItem);

    /**
     * Gets an enumeration of all messages in the work list. This enumeration
     * is used by the consumer view to move its position to a previous message. 
     * @return The enumeration.
     */
    public Enumeration elements() {
        return priorityQueue.elements();
    }

    /**
     * Gets an enumeration of all messages in the work list. This enumeration
     * is used by the consumer view to move its position to a previous message. 
     * @return The enumeration.
     */
    public Enumeration elements(int priority) {
        return priorityQueue.elements(priority);
    }

    /**
     * Gets the buffer size limit. 
     * 
     * @return The buffer size limit in bytes.
     */
    public int getBufferSizeLimit() {
        return this.sizeLimit;
    }

    /**
     * Sets the buffer size limit.
     * 
     * @param sizeLimit The size limit in bytes.
     */
    public void setBufferSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Adds the given message to the queue. Returns false if the message is not
     * added due to a size limit.
     * 
     * @param messageItem The message item to be added.
     * @return True if the message is added, otherwise false.
     */
    public boolean addMessage(MessageItem messageItem) {
        // The limit is checked before inserting. A rejected message leaves sizeInBytes unchanged,
        // and an empty list accepts any message, so a single message larger than sizeLimit still
        // gets through. Example: 120Ki held plus a 10Ki message gives 130Ki > 128Ki, so it is
        // refused.
        int newSize = sizeInBytes + messageItem.getSize();

        if (!priorityQueue.isEmpty() && newSize > this.sizeLimit) {
            return false;
        }

        addMessageInternal(messageItem);

        this.sizeInBytes = newSize;

        return true;
    }

    /**
     * The message list is always fed with new messages on demand and is never 
     * notified. 
     */
    public void newMessagesNotification() {
    }

    /**
     * This is only used for the FW window and can therefore not be used 
     * for the message list. 
     * 
     * @throws UnsupportedOperationException
     */
    public long[] getMaxRetrievedPriorityCounters() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the minimum prioroty in the work list.
     * 
     * @return The minimum priority.
     */
    public int getMinRetrievedPriority() {
        // The priority is read from the last queued item, so the queue must not be empty.
        return priorityQueue.getLastItem().getPriority();
    }

    /**
     * Gets the set of last remove items.
     * 
     * @return The set of last removed items.
     */
    public MessageItem[] getMaxRetrievedMsgItems() {
        return lastItems;
    }

    /**
     * Do not implement - not used.
     */
    public void updateCursor(int priority, long priorityCounter) {
    }

    /**
     * Updates the cursor to the next message to be processed.
     * 
     * @param messageItem The current message.
     */
    public void updateCursor(MessageItem messageItem) {
        // Each non-null slot of lastItems holds one repository reference on its item. The priority
        // indexes lastItems directly.
        int priority = messageItem.getPriority();
        MessageItem oldMessage = lastItems[priority];

        // The previous item at this priority is released first, then offered for removal, so it
        // can go once no list still counts it.
        if (oldMessage != null) {
            repository.decrementReferenceCounter(oldMessage);
            repository.checkAndRemoveMessage(oldMessage);
        }

        lastItems[priority] = messageItem;

        if (priority < lowPriority) {
            this.lowPriority = priority;
        }

        // The new cursor item stays counted until it is replaced or clearLastItems runs.
        repository.incrementReferenceCounter(messageItem);
    }

    /**
     * Compares the message with pNo priority with the pCoun priority counter to 
     * the last message processed with this priority.
     */
    public int compareTo(int pNo, long pCount) {
        // pNo must be 0..9. With no processed message at this priority, every message counts as
        // after the cursor. Example: last counter 5 gives -1 for 7, 0 for 5, and 1 for 3.
        MessageItem lastPriorityItem = lastItems[pNo];

        if (lastPriorityItem == null) {
            return -1;
        }

        if (lastPriorityItem.getPCounter() < pCount) {
            return -1;
        }

        if (lastPriorityItem.getPCounter() > pCount) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns true if any message of the a higher priority has a priority 
     * counter that is greater than the given counter.
     */
    public boolean isUpdatedWithMessageAfter(int pNo, long pCount) {
        // Walks from index pNo down to 0, so it covers the given priority and every smaller index.
        // pNo must be below 10.
        for (int i = pNo; i >= 0; i--) {
            // priorities without a processed message are skipped
            if (this.lastItems[i] != null && this.lastItems[i].getPCounter() > pCount) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is only used for the FW window and not the consumer view/work list implementation.
     * This implementation does not know anything about the protocol. 
     * 
     * @param otherCursor Ignored.
     * @return Always returns 0.
     */
    public int compareTo(ForwardQueueCursor otherCursor) {
        return 0;
    }

    /**
     * The work list was changed to another work list, remove old items. 
     * Clean up for GC. 
     */
    protected void clearWorkList() {
        MessageHandle nextHandle;
        // Each queued handle holds a repository reference that is dropped here before the handle
        // goes back to the pool.
        MessageHandle handle = (MessageHandle)priorityQueue.getFirstItem();

        while (handle != null) {
            // The successor is read before the handle is released, because the pool may hand the
            // handle out again.
            nextHandle = (MessageHandle)handle.getNextPriorityQueueItem();
            repository.decrementReferenceCounter(handle);
            ((MessageHandleImpl)handle).removeMessageItem();
            handlePool.releaseObject(handle);
            handle = nextHandle;
        }

        // Clearing after the loop drops the queue's links to handles that are already pooled.
        priorityQueue.clear();
    }

    /**
     * The work list was changed to another work list, remove old items. 
     * Clean up for GC. 
     */
    protected void clearLastItems() {
        // Slots are set to null so that a later updateCursor or clearLastItems does not decrement
        // the same item twice. As in updateCursor, each released item is offered for removal.
        for (int i = 0; i < this.lastItems.length; i++) {
            releaseLastItem(i);
        }
    }

    /**
     * Releases the cursor entry at a priority, if there is one: its reference is dropped, it is
     * offered for removal and the slot is cleared.
     */
    protected void releaseLastItem(int priority) {
        if (this.lastItems[priority] != null) {
            repository.decrementReferenceCounter(this.lastItems[priority]);
            repository.checkAndRemoveMessage(this.lastItems[priority]);
            this.lastItems[priority] = null;
        }
    }

    /**
     * The message list is notified any time a new message arrives, should never happen. 
     */
    public abstract void noMoreMessages();

    /**
     * Creates a string representation of the object. Is used for logging purposes. 
     */
    public void toString(StringBuffer sb) {
        final String sep = ";";

        sb.append("PQ:");

        sb.append('[');

        MessageHandle handle = (MessageHandle)priorityQueue.getFirstItem();

        while (handle != null) {
            MessageRequest message = (MessageRequest)handle.getMessage();

            sb.append("\n  ");
            sb.append(QueuingEngineCommonImpl.messageToString(message));

            handle = (MessageHandle)handle.getNextPriorityQueueItem();

            if (handle != null) {
                sb.append('|');
            }
        }

        sb.append(']');
        sb.append("\n  ");
        sb.append("ATTRIBUTES:");		 
        sb.append("size=");		 
        sb.append(sizeInBytes);
        sb.append(sep);		 
        sb.append("lastItems=");		 

        sb.append('[');

        // '|' is written only between entries, one entry per priority slot including empty ones.
        for (int i = 0; i < this.lastItems.length; i++) {
            if (i != 0) {
                sb.append('|');
            }

            MessageRequest message = (MessageRequest)this.lastItems[i];
            sb.append(QueuingEngineCommonImpl.messageToString(message));
        }

        sb.append(']');
        sb.append(sep);		 
        sb.append("selector=");		 
        sb.append(this.selectorString);
    }
}
