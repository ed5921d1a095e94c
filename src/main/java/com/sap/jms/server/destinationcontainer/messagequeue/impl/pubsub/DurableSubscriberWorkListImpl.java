/*
 * Builds the work list for one durable subscription, taking its per-priority start position either
 * from the store or from a cursor supplied by the caller. The first constructor reads the
 * acknowledged counters. When no record exists, it starts from the repository's maximum retrieved
 * counters, creates the record with those values and notifies the repository of the new
 * subscription. The second constructor takes the cursor as given and does not touch the store.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.service.PersistencyService;

import javax.jms.JMSException;

public class DurableSubscriberWorkListImpl extends WorkListImplBase {
    private int subscriberID;

    public DurableSubscriberWorkListImpl(QueuingEngine queueEngine, MessageHandlePool handlePool, int subscriberID,
            String selectorString, boolean isNoLocal, PersistencyService persistencyService) throws JMSException {
        super(queueEngine, handlePool, selectorString, 0, subscriberID, isNoLocal);
        this.subscriberID = subscriberID;

        int destinationID = super.repository.getDestinationID();
        // Returns false when no record exists for this subscriber, in which case lastPCounters is
        // overwritten below.
        boolean subscriptionExists = persistencyService.readLAckFromDurableTopicSubscriber(subscriberID,
                super.lastPCounters);
        if (!subscriptionExists) {
            long[] lastPCountersAvailable = super.repository.getReceivedCursor().getMaxRetrievedPriorityCounters();
            System.arraycopy(lastPCountersAvailable, 0, super.lastPCounters, 0, lastPCountersAvailable.length);
            persistencyService.createDurableTopicSubscriber(subscriberID, destinationID, super.lastPCounters);
            super.repository.notifyOfSubscribe();
        }
    }
    
    public DurableSubscriberWorkListImpl(QueuingEngine queueEngine, MessageHandlePool handlePool, int subscriberID,
        String selectorString, boolean isNoLocal, long[] initialCursor) throws JMSException {
        super(queueEngine, handlePool, selectorString, 0, subscriberID, isNoLocal, initialCursor);
        this.subscriberID = subscriberID;
    }

}
