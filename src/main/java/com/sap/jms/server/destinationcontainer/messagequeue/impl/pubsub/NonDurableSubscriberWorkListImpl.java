/*
 * Builds a non-durable subscriber's work list whose per-priority position starts at the
 * repository's maximum retrieved counters at creation time; nothing is read from or written to the
 * store.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;

import javax.jms.JMSException;

public class NonDurableSubscriberWorkListImpl extends WorkListImplBase {

    public NonDurableSubscriberWorkListImpl(QueuingEngine queueEngine, MessageHandlePool handlePool, String selectorString,
            long connectionID, boolean isNoLocal) throws JMSException {
        super(queueEngine, handlePool, selectorString, connectionID, 0, isNoLocal);
        // The counters are copied rather than referenced, so later changes to the repository's
        // array do not move this list's start.
        long[] lastPCountersAvailable = super.repository.getReceivedCursor().getMaxRetrievedPriorityCounters();
        System.arraycopy(lastPCountersAvailable, 0, super.lastPCounters, 0, lastPCountersAvailable.length);
    }

}
