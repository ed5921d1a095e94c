/*
 * Runs a point-to-point queue. It owns the message repository, one standard worklist shared by
 * consumers without a selector, a map of selector worklists keyed by selector string, and the
 * registered browser views. enqueue stamps each message with a priority-based counter and stores
 * it in the repository. It also inserts the message into the standard worklist when it falls
 * within that list's loaded range, then wakes every worklist's consumers. Redelivered messages
 * come back through updateWorkLists, and unload writes messages not yet persisted to the
 * persistency service in batches.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.ArrayObject;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.engine.lib.util.base.BaseDoublyLinkedList;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessagesBidirectionalIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * This class implements a queuing engine for a PtP queue.
 *
 */
public class QueuingEnginePTPImpl extends QueuingEngineCommonImpl implements QueuingEngine {

	private static final String LOG_COMPONENT = "server.destinationcontainer.messagequeue.impl.ptp.QueuingEnginePTPImpl";

    // a list of browser view registered to view this queue
    protected BaseDoublyLinkedList browserViews = null;

    // a hashmap containing the names of the selectors and the associated worklists
    private HashMapObjectObject workLists = null;

    /**
     * Created by the first consumer with a blank selector and shared by all such consumers. It
     * stays null until then, which updateStandardWorkList, enqueue, updateWorkLists and toString
     * all check for.
     */
    private WorkList standardWorkList = null;

	private boolean deliveryAttemptsLimited;

	private int maxDeliveryAttempts;


    public QueuingEnginePTPImpl(ServiceContext serviceContext, DestinationContext destinationContext, boolean restart) throws JMSException {
        super(serviceContext, destinationContext);

        // Each next UID from this generator becomes part of a message's PCounter in enqueue.
        m_uid_generator = m_persistency_service.getUIDGenerator(destinationID, false);
        // The repository receives this engine and the restart flag, so it can call back into the
        // engine while managing stored messages.
        repository = new MessageRepositoryImpl(serviceContext, destinationContext, this, restart);
        workLists = new HashMapObjectObject();
        browserViews = new BaseDoublyLinkedList();
        // Both delivery-attempt settings are read once here from the queue's MBean. The getters
        // below return these captured values, not the live configuration.
        deliveryAttemptsLimited = ((QueueMBean) destinationContext.getDestinationMBean()).isDeliveryAttemptsLimited();
        maxDeliveryAttempts = ((QueueMBean) destinationContext.getDestinationMBean()).getMaxDeliveryAttempts();
    }


    public ConsumerView createConsumerView(String messageSelectorString, boolean isNoLocal, long connectionID, long consumerId) throws JMSException {
        return null;
    }


    public ConsumerView createConsumerView(String messageSelectorString, long consumerId) throws JMSException {
        QueueConsumerViewImpl consumerView = null;
        WorkList workList = null;

        // currently for PTP we do not need the no local paramter

        if ( messageSelectorString == null || messageSelectorString.trim().length() == 0 )       // standard worklist
        {
            // A null or whitespace-only selector sends the consumer to the standard worklist,
            // which is created on first use and reused afterwards.
            if ( standardWorkList == null )
                standardWorkList = new StandardWorkList(this);

            consumerView = new QueueConsumerViewImpl(this, standardWorkList, consumerId);
            standardWorkList.addConsumerView(consumerView);
        }
        else
        {
            // Lookup uses the exact, untrimmed selector string. Consumers with identical text
            // share one worklist, while strings that differ only in spacing get separate ones.
            workList = (WorkList) this.workLists.get(messageSelectorString);
            if ( workList == null )
            {
                workList = new SelectorWorkList(this, handlePool, messageSelectorString);
                // Registering it in the map is what lets enqueue notify it and updateWorkLists
                // feed it.
                addWorkList(workList);
            }

            consumerView = new QueueConsumerViewImpl(this, workList, consumerId);
            workList.addConsumerView(consumerView);
        }

        // Besides joining its worklist, every view is also registered with the engine through the
        // inherited addConsumerView.
        addConsumerView(consumerView);
        return consumerView;
    }

    /**
     * Each browser view gets the shared handle pool and its own selector, and is appended to
     * browserViews so getBrowserViewIterator and toString can reach it.
     */
    public BrowserView createBrowserView(String messageSelector, long consumerId) throws JMSException {
        BrowserViewImpl browserView = new BrowserViewImpl(this, handlePool, messageSelector, consumerId);

        this.browserViews.addLastItem(browserView);

        return browserView;
    }

    public ConsumerView createDurableSubscriberView(int subscriberID, String messageSelector, boolean isNoLocal, long consumerId) throws JMSException {
        return null;
    }

    public ConsumerView createDurableSubscriberView(int subscriberID, String messageSelectorString, boolean isNoLocal, long consumerId, ConsumerView delayedConsumer) throws JMSException {
        return null;
    }

    public void unregisterDurableSubscriber(int subscriberID) throws JMSException {}


    public void close() throws JMSException {}


    /**
     * Unloads the queue from the service.
     * Messages which are not yet passed to provider persistency are persisted.
     */
    public void unload() throws JMSException {
        // Messages are saved in batches of at most the repository's startup fetch size. For
        // example, with a fetch size of 100 and 250 unsaved messages, three store calls carry 100,
        // 100 and 50.
        Enumeration enumeration = ((MessageRepositoryImpl)repository).getMasterQueueElements();
        ArrayObject messages = new ArrayObject();
        MessageItem messageItem= null;
        int maxMessagesToSave = repository.getFetchSizeOnStartup();

        while (enumeration.hasMoreElements()) {
            // The one array is reused, emptied at the start of each batch.
            messages.setSize(0);
            // Only messages not yet stored count toward the batch limit, so already-persisted ones
            // are passed over without taking batch space.
            while (enumeration.hasMoreElements() && messages.size() < maxMessagesToSave) {
                messageItem = (MessageItem)enumeration.nextElement();
                if (!messageItem.isStoredInDB()) { // we do not want to store the same message more than once
                    messages.addElement(messageItem);
                }
            }
            // The items are copied into a MessageRequest array because storeMessagesInQueue takes
            // requests. Each MessageItem gathered here must also be a MessageRequest, or the cast
            // throws.
            Object[] objects = messages.toArray();
            MessageRequest[] messageRequests = new MessageRequest[objects.length];
            for (int i=0; i < objects.length; i++) {
                messageRequests[i] = (MessageRequest)objects[i];
            }
            m_persistency_service.storeMessagesInQueue(messageRequests);
        }
    }


    public RootIterator getBrowserViewIterator() {
        return browserViews.elementsIterator();
    }


    public void addBrowserView(BrowserView browserView) {
        browserViews.addItem(browserView);
    }


    public void removeBrowserView(BrowserView browserView) {
        browserViews.removeItem(browserView);
    }


    public RootIterator getWorkListIterator() {
        return workLists.elementsIterator();
    }


    public void addWorkList(WorkList workList) {
        String selectorString = workList.getSelectorString();

        // A worklist without a selector string is not added to the map. A second worklist with the
        // same string replaces the earlier entry.
        if ( selectorString != null )
            workLists.put(selectorString, workList);
    }


    public void removeWorkList(WorkList workList) {
        String selectorString = workList.getSelectorString();

        // Removal goes by selector string, so whichever worklist currently holds that key is
        // dropped.
        if ( selectorString != null )
            workLists.remove(workList.getSelectorString());
    }


    /**
     * Does nothing until a blank-selector consumer has created the standard worklist.
     */
    public void updateStandardWorkList(MessageItem messageItem) {
        if ( standardWorkList != null )
            standardWorkList.insertMessage(messageItem);
    }


    public void enqueue(MessageItem messageItem) throws JMSException {
    	// Holding enqueueMonitor keeps UID assignment, the repository insert and the notifications
    	// of concurrent enqueues in one sequence. As a result, PCounters grow in the order
    	// messages reach the repository.
    	synchronized (enqueueMonitor) {
	        // set the PCounter of the message
	        messageItem.setPCounter(QueuingEngineCommonImpl.getPCounter(messageItem.getPriority(), m_uid_generator.getNextUID()));     // get the next uid from the persistency service
	        // The PCounter is set before this insert and the comparison below, because the
	        // message's ordering against other items depends on it.
	        this.repository.addMessage(messageItem);

	        // check wether this item goes to standard worklist
	        if ( messageItem.compareTo(this.repository.getLastItemForStandardWorkList()) <= 0 )
	            updateStandardWorkList(messageItem);

	        // notify all waiting threads

	        // first notify standard worklist
	        if ( this.standardWorkList != null )
	            this.standardWorkList.newMessagesNotification();

	        // now notify all the selector worklists
	        RootIterator iterator = workLists.elementsIterator();
	        // Every selector worklist is notified whether or not its selector matches. A
	        // SelectorWorkList passes this on to the state listener of each of its consumer views.
	        while ( !iterator.isAtEnd() ) {
	        	WorkList workList = (WorkList) iterator.next();
	            workList.newMessagesNotification();
	        }

	        // The guard avoids building the debug string when debug trace is off.
	        if (logService.isLoggedInTrace(LogService.DEBUG)) {
	            logService.debug(LOG_COMPONENT, "dstid="+destinationID+": Enqueuing message "+messageItem.getPCounter());
	        }

    	}
    }


    public void updateWorkLists(MessagesBidirectionalIterator messagesIterator, boolean allWorkLists) throws JMSException {
        // The iterator is walked backwards from its end, newest message first. It is rewound after
        // each pass so the next worklist sees the full set again.
        messagesIterator.resetToEnd();

        // An empty set returns here. This also guarantees that the do-while below reads at least
        // one message per worklist.
        if ( !messagesIterator.hasPrev() )
            return;

        WorkList workList = null;
        MessageItem message = null;
        int priority = 0;
        long pCounter = 0;
        MessageItem[] lastItems = null;
        MessageSelector messageSelector = null;

        // add the messages to the standard work list
        if ( standardWorkList != null ) {
            // The standard worklist takes every message, with no selector or cursor check.
            while ( messagesIterator.hasPrev() ) {
                message = messagesIterator.prev();
                standardWorkList.addMessage(message);
            }

            messagesIterator.resetToEnd();
        }

        // now take care for all selector worklists
        RootIterator workListIterator = workLists.elementsIterator();

        while ( !workListIterator.isAtEnd() ) {
            workList = (WorkList) workListIterator.next();
            // With allWorkLists false, only worklists reporting isUpdated are refreshed.
            // SelectorWorkList always reports false, so its instances are refreshed only when
            // allWorkLists is true.
            if ( !allWorkLists && !workList.isUpdated() )
                continue;                   // skip non updated worklists

            // now add the messages (iterate back) to the selector worklist
            lastItems = workList.getQueueCursor().getMaxRetrievedMsgItems();

            do {
                message = messagesIterator.prev();
                priority = message.getPriority();
                pCounter = message.getPCounter();
                messageSelector = workList.getMessageSelector();

                if ( messageSelector == null || messageSelector.matches((MessageRequest)message) ) {
                    // Only messages up to and including this worklist's cursor for their priority
                    // are inserted; anything past it, or at a priority it has not loaded yet, comes
                    // with its next fill-up.
                    if ( workList.getQueueCursor().compareTo(priority, pCounter) >= 0 )
                        workList.insertMessage(message);
                }
            } while ( messagesIterator.hasPrev() );

            messagesIterator.resetToEnd();
        }
    }


    /**
     * Passes the specified messages to the repository for processing
     * and inserts them again into all the worklists.
     */
    public void processUnacknowledgedMessages(MessagesBidirectionalIterator messagesIterator) throws JMSException {
        // The repository processes the messages first. updateWorkLists then rewinds the same
        // iterator itself, so the repository's traversal does not affect it.
        this.repository.processUnacknowledgedMessages(messagesIterator);
        this.updateWorkLists(messagesIterator, true);           // update even not updated worklists
    }

    /**
     * Undeliverable messages are handled entirely by the repository; no worklist is updated here.
     */
    public void processUndeliverableMessages(ArrayObject messages) throws JMSException {
    		((MessageRepositoryImpl) repository).processUndeliverableMessages(messages);
    }

    /**
     * @see QueuingEngine#isDeliveryAttemptsLimited()
     */
	public boolean isDeliveryAttemptsLimited() throws JMSException {
		return deliveryAttemptsLimited;
	}

	/**
     * @see QueuingEngine#getMaxDeliveryAttempts()
     */
	public int getMaxDeliveryAttempts() throws JMSException {
		return maxDeliveryAttempts;
	}

	/* (non-Javadoc)
	 * @see com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine#getStandardWorkList()
	 */
	public WorkList getStandardWorkList() {
		return standardWorkList;
	}

    /**
     * Lists the repository, then the standard worklist if present, each selector worklist and each
     * browser view, one per line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(repository);

        if ( standardWorkList != null ) {
            sb.append("\n");
            sb.append(standardWorkList);
        }

        Enumeration workListEnumeration = workLists.elements();
        while (workListEnumeration.hasMoreElements()) {
            sb.append("\n");
            sb.append(workListEnumeration.nextElement());
        }

        RootIterator browserViewIterator = browserViews.elementsIterator();
        while ( !browserViewIterator.isAtEnd() ) {
            sb.append("\n");
            sb.append(browserViewIterator.next());
        }

        return sb.toString();
    }

}
