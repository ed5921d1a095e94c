/*
 * Runs a topic destination: it stamps each published message with a counter that carries its
 * priority, adds the message to a shared repository and notifies every registered work list. Each
 * subscriber gets its own work list and consumer view, created and registered together. A durable
 * view built from a delayed one starts its work list at the delayed view's sent cursor. Durable
 * subscription records are created by the work list and deleted here, with the repository told of
 * both. On unload, while durable subscribers exist, messages not yet stored are collected once
 * each and written to the store.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.engine.lib.util.HashMapLongObject;
import com.sap.engine.lib.util.base.BaseDoublyLinkedList;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessagesBidirectionalIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;

import java.util.Enumeration;

import javax.jms.JMSException;

public class QueuingEnginePubSubImpl extends QueuingEngineCommonImpl implements QueuingEngine {

	private static final String LOG_COMPONENT = "server.destinationcontainer.messagequeue.impl.pubsub.QueuingEnginePubSubImpl";

	/**
	 * Every registered work list, notified on each enqueue and scanned on unload.
	 */
	private BaseDoublyLinkedList workLists = null;
	private BaseDoublyLinkedList durableSubscribers = null;
	
	public QueuingEnginePubSubImpl(ServiceContext serviceContext,
			DestinationContext destinationContext) throws JMSException {
		super(serviceContext, destinationContext);
		// UID source for this destination; each UID is combined with a priority to form a
		// message's pCounter.
		m_uid_generator = m_persistency_service.getUIDGenerator(destinationID,
				true);
		repository = new MessageRepositoryImpl(serviceContext,
				destinationContext, this);

		workLists = new BaseDoublyLinkedList();
		durableSubscribers = new BaseDoublyLinkedList();
	}

	  public void enqueue(MessageItem messageItem) throws JMSException {
	        WorkList workList;
	        RootIterator iterator;

	        // Holding enqueueMonitor keeps counter assignment, repository insertion and work-list
	        // notification together, so concurrent publishers do not interleave between these
	        // steps.
	        synchronized (enqueueMonitor) {
	            // send to repository only if there are consumers or durable subscribers
	            if ((consumerViewCount > 0) || ((MessageRepositoryImpl) repository).hasDurableSubscriber()) {
	                // The pCounter packs the priority with the next UID, and
	                // QueuingEngineCommonImpl.getPriority recovers the priority that the views use
	                // to index their per-priority arrays. A message published with no consumer
	                // views and no durable subscriber gets no counter and is not stored.
	                messageItem.setPCounter(QueuingEngineCommonImpl.getPCounter(messageItem
	                        .getPriority(), m_uid_generator.getNextUID()));
	                repository.addMessage(messageItem);

	                // Each work list is told of the new message only after the message is in the
	                // repository.
	                iterator = this.workLists.elementsIterator();
					while (!iterator.isAtEnd()) {
						workList = (WorkList) iterator.next();
						workList.newMessagesNotification();
					}

					if (logService.isLoggedInTrace(LogService.DEBUG)) {
						logService.debug(LOG_COMPONENT,
								"dstid=" + destinationID + ": Enqueuing message "
										+ messageItem.getPCounter());
					}
	            }
	        }
	    }	
	
	@Override
	public void updateStandardWorkList(MessageItem messageItem) {
	}

	@Override
	public RootIterator getWorkListIterator() {
		return this.workLists.elementsIterator();
	}

	@Override
	public void addWorkList(WorkList workList) {
		this.workLists.addItem(workList);
	}

	@Override
	public void removeWorkList(WorkList workList) {
		this.workLists.removeElement(workList);
	}

	@Override
	public RootIterator getBrowserViewIterator() {
		return null;
	}

	@Override
	public void addBrowserView(BrowserView browserView) {
		
	}

	@Override
	public void removeBrowserView(BrowserView browserView) {
		
	}

	@Override
	public void updateWorkLists(MessagesBidirectionalIterator iterator,
			boolean allWorkLists) throws JMSException {
		
	}

	@Override
	public void processUnacknowledgedMessages(
			MessagesBidirectionalIterator messageIterator) throws JMSException {
		
	}

	@Override
	public ConsumerView createConsumerView(String messageSelectorString,
			long consumerId) throws JMSException {
		// Delegates with isNoLocal false and connection ID 0.
		return createConsumerView(messageSelectorString, false, 0, consumerId);
	}

	@Override
	public ConsumerView createConsumerView(String messageSelectorString,
			boolean isNoLocal, long connectionID, long consumerId)
			throws JMSException {

        // Each consumer gets its own work list. The list is registered with the engine before the
        // view is built, so enqueue notifications reach it, and the view is then attached to its
        // list and registered through addConsumerView.
        WorkList workList = new NonDurableSubscriberWorkListImpl(this,
            this.handlePool, messageSelectorString, connectionID, isNoLocal);
        addWorkList(workList);
        TopicConsumerViewImpl consumerView = new TopicConsumerViewImpl(this,
            workList, consumerId);
        workList.addConsumerView(consumerView);
        addConsumerView(consumerView);
        return consumerView;
	}

	@Override
	public BrowserView createBrowserView(String messageSelectorString,
			long consumerId) throws JMSException {
		return null;
	}

	@Override
	public ConsumerView createDurableSubscriberView(int subscriberID,
			String messageSelectorString, boolean isNoLocal, long consumerId)
			throws JMSException {

        // The work list reads or creates the durable record before the view is built, so the
        // view's constructor reads the stored last-delivered counters from a record that exists.
        WorkList workList = new DurableSubscriberWorkListImpl(this,
            this.handlePool, subscriberID, messageSelectorString, isNoLocal,
            this.m_persistency_service);
        addWorkList(workList);
        DurableSubscriberViewImpl consumerView = new DurableSubscriberViewImpl(
            this, workList, subscriberID, consumerId,
            this.m_persistency_service);
        workList.addConsumerView(consumerView);
        addConsumerView(consumerView);
        return consumerView;
	}

	@Override
	public ConsumerView createDurableSubscriberView(int subscriberID,
			String messageSelectorString, boolean isNoLocal, long consumerId,
			ConsumerView delayedConsumer) throws JMSException {
        DurableSubscriberViewImpl delayedConsumerView = (DurableSubscriberViewImpl) delayedConsumer;
        // The new work list starts at the highest counters per priority that the delayed view has
        // acknowledged or sent, and the new view is chained after the delayed one.
        long[] initialCursor = delayedConsumerView.getSentCursor();
        WorkList workList = new DurableSubscriberWorkListImpl(this,
            this.handlePool, subscriberID, messageSelectorString, isNoLocal,
            initialCursor);
        addWorkList(workList);
        DurableSubscriberViewImpl consumerView = new DurableSubscriberViewImpl(
            this, workList, subscriberID, consumerId,
            this.m_persistency_service, delayedConsumerView);
        workList.addConsumerView(consumerView);
        addConsumerView(consumerView);
        return consumerView;
	}

	@Override
	public void unregisterDurableSubscriber(int subscriberID)
			throws JMSException {
        // Deletes the stored subscription record and tells the repository, the reverse of the
        // create path in DurableSubscriberWorkListImpl.
        this.m_persistency_service.deleteDurableTopicSubscriber(subscriberID);
        this.repository.notifyOfUnsubscribe();		
	}

	@Override
	public void close() throws JMSException {
		
	}

	@Override
	public void unload() throws JMSException {
        // Unsaved messages are written only while a durable subscriber exists; otherwise unload
        // does nothing.
        if( ((MessageRepositoryImpl) this.repository).hasDurableSubscriber() ){
            MessageRequest[] unsaved = getUnsavedMessages();
            this.m_persistency_service.storeMessagesInTopic(unsaved);
        }
	}

	/**
	 * Collects messages whose isStoredInDB is false from the repository's master queue and from
	 * every work list. Keying a HashMapLongObject by pCounter drops duplicates, so a message held
	 * by the master queue and two work lists is returned once. The array follows the map's
	 * enumeration order.
	 */
	private MessageRequest[] getUnsavedMessages() {
        Enumeration elements;
        WorkList workList;
        MessageItem unsaved_message;
        RootIterator workLists_iterator;
        HashMapLongObject unsaved_messages = new HashMapLongObject();

        elements = ((MessageRepositoryImpl) this.repository).getMasterQueueElements();
        while (elements.hasMoreElements()) {
            unsaved_message = (MessageItem) elements.nextElement();
            if (!unsaved_message.isStoredInDB()) {
                unsaved_messages.put(
                    unsaved_message.getPCounter(),
                    unsaved_message);
            }
        }
        workLists_iterator = getWorkListIterator();
        while (!workLists_iterator.isAtEnd()) {
            workList = (WorkList) workLists_iterator.next();
            elements = workList.elements();
            while (elements.hasMoreElements()) {
                unsaved_message = ((MessageHandle) elements.nextElement()).getMessage();
                if (!unsaved_message.isStoredInDB()) {
                    unsaved_messages.put(
                        unsaved_message.getPCounter(),
                        unsaved_message);
                }
            }
        }
        // The array is sized from the map after deduplication, so every slot is filled.
        MessageRequest[] unsaved = new MessageRequest[unsaved_messages.size()];
        elements = unsaved_messages.elements();
        int i = 0;
        while (elements.hasMoreElements()) {
            unsaved[i] = (MessageRequest) (elements.nextElement());
            i++;
        }
        return unsaved;
	}
}
