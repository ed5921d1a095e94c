/*
 * Tracks delivery and acknowledgement for one consumer of a durable topic subscription, and
 * mirrors both, per message priority, into the persistency service. Peek raises the stored
 * last-delivered counter, acknowledge raises the stored last-acknowledged counter, and recovery or
 * closing lowers the last-delivered counter back to the highest recovered one. When a new view is
 * built from an older, delayed view of the same subscriber, the two are linked through
 * precedingConsumer and succeedingConsumer. The new view starts from the older view's counters and
 * uses the same lastDeliveredPCountersOnDB array. Recovering on a later view first pulls every
 * earlier view's unacknowledged sent messages into its own sent list, and closing a view unlinks
 * it from the chain.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.engine.lib.util.ArrayInt;
import com.sap.engine.lib.util.ArrayLong;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.PersistencyService;

import javax.jms.JMSException;

public class DurableSubscriberViewImpl extends TopicConsumerViewImpl {
    private PersistencyService persistencyService;
    private int destinationID;
    private int subscriberID;
    /**
     * Per-priority last-delivered pCounters as last written to the persistency service, indexed by
     * priority and sized QueuingEngine.PRIORITIES_COUNT. Each write is first compared against this
     * array, so the store is touched only when a value changes.
     */
    private long[] lastDeliveredPCountersOnDB;
    /**
     * Copied from the predecessor when chaining, and cleared by acknowledge and recover. While it
     * is true, closeView refuses to close with a positive message count.
     */
    private boolean predecessorsPending = false;
    /**
     * Links to the older and newer views of the same subscription; null at either end of the
     * chain.
     */
    private DurableSubscriberViewImpl precedingConsumer;
    private DurableSubscriberViewImpl succeedingConsumer;

    public DurableSubscriberViewImpl(QueuingEngine messageQueue, WorkList workList, int subscriberID, long consumerId,
        PersistencyService persistencyService) throws JMSException {
        super(messageQueue, workList, consumerId);
        this.subscriberID = subscriberID;
        this.persistencyService = persistencyService;
        this.destinationID = messageQueue.getRepository().getDestinationID();
        this.lastDeliveredPCountersOnDB = new long[QueuingEngine.PRIORITIES_COUNT];
        // Fills the array from the stored subscription record. The same values then seed
        // super.highestRecoveredPCounters, so resetLDlvPCountersInDB writes nothing until the
        // recovered counters fall below these stored values.
        persistencyService.readLDlvFromDurableTopicSubscriber(subscriberID, lastDeliveredPCountersOnDB);
        System.arraycopy(lastDeliveredPCountersOnDB, 0, super.highestRecoveredPCounters, 0,
            QueuingEngine.PRIORITIES_COUNT);
    }

    public DurableSubscriberViewImpl(QueuingEngine messageQueue, WorkList workList, int subscriberID, long consumerId,
        PersistencyService persistencyService, DurableSubscriberViewImpl precedingConsumer) throws JMSException {
        // Starts from the predecessor's acknowledged and recovered counters instead of reading the
        // store.
        super(messageQueue, workList, consumerId, precedingConsumer.lastAckPCounters,
            precedingConsumer.highestRecoveredPCounters);
        this.subscriberID = subscriberID;
        this.persistencyService = persistencyService;
        this.destinationID = messageQueue.getRepository().getDestinationID();
        // Same array object as the predecessor's, so a last-delivered update made by either view
        // is seen by both and is not written twice for the same value.
        this.lastDeliveredPCountersOnDB = precedingConsumer.lastDeliveredPCountersOnDB;
        this.precedingConsumer = precedingConsumer;
        // Links both directions, and predecessorsPending is inherited so the new view carries the
        // predecessor's pending state.
        precedingConsumer.succeedingConsumer = this;
        this.predecessorsPending = precedingConsumer.predecessorsPending;
    }

    public MessageRequest peek() throws JMSException {
        MessageItem message = super.peek();
        if( message != null ) {
        	// A non-null peek result raises the stored last-delivered counter for its priority;
        	// null writes nothing.
        	updateLDlvPCountersInDB(message);
        }
        return (MessageRequest) message;
    }
   
    /**
     * Acknowledges the oldest numberOfMessages entries of the sent list, in order, and throws
     * NO_MESSAGE_TO_REMOVE if the list runs out first.
     */
    public void acknowledge(int numberOfMessages) throws JMSException {
        predecessorsPending = false;
        long pCounter;
        long[] pCounters = new long[numberOfMessages];
        int priority;
        // Locking the acknowledged-counter array serialises concurrent acknowledgements that
        // update both it and the store.
        synchronized (super.lastAckPCounters) {
            for (int i = 0; i < numberOfMessages; i++) {
                if (super.sentPCounters.isEmpty()) {
                    throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
                }
                pCounter = super.sentPCounters.removeAt(0);
                super.sentDeliveryCounts.removeAt(0);
                priority = QueuingEngineCommonImpl.getPriority(pCounter);
                // A counter at or below the priority's last acknowledged value is recorded as 0,
                // so updateLAckPCountersInDB skips it. For example, acknowledging counters 10 then
                // 8 of one priority leaves lastAck at 10, and only 10 is written.
                if (pCounter > super.lastAckPCounters[priority]) {
                    super.lastAckPCounters[priority] = pCounter;
                    pCounters[i] = pCounter;
                } else {
                    pCounters[i] = 0;
                }
            }
            updateLAckPCountersInDB(pCounters);
        }
    }

    /**
     * A count above the sent list size throws NO_MESSAGE_TO_REMOVE. The predecessors' sent
     * messages are recovered in addition to the requested count.
     */
    public void recover(int numberOfMessages) throws JMSException {
        predecessorsPending = false;
        // a delayed consumer does not recover its messages
        if (delayed) {
            return;
        }
        int numCollected = 0;
        if (super.sentPCounters.size() < numberOfMessages) {
            throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
        }
        if (precedingConsumer != null) {
            DurableSubscriberViewImpl tmpConsumer;
            // Walks back to the head of the chain, summing the predecessors' sent counts.
            // tmpConsumer ends on the head, which is where the forward copy starts.
            for (tmpConsumer = this; (tmpConsumer != null) && (tmpConsumer.precedingConsumer != null); tmpConsumer = tmpConsumer.precedingConsumer) {
                numCollected += tmpConsumer.precedingConsumer.sentPCounters.size();
            }
            if (numCollected > 0) {
                long[] collectedPCounters = new long[numCollected]; 
                int[] collectedDeliveryCounts = new int[numCollected];
                ArrayLong tmpSent;
                ArrayInt tmpDelCnt;
                int i = 0;
                // Copies predecessors head first so the oldest sent messages land first. Each
                // predecessor's lists are cleared so nothing is recovered twice.
                for(; !this.equals(tmpConsumer); tmpConsumer = tmpConsumer.succeedingConsumer) {
                    tmpSent = tmpConsumer.sentPCounters;
                    tmpDelCnt = tmpConsumer.sentDeliveryCounts;
                    int tmpSize = tmpSent.size();
                    if(tmpSize > 0) {
                        tmpSent.copyInto(0, collectedPCounters, i, tmpSize);
                        tmpSent.clear();
                        tmpDelCnt.copyInto(0, collectedDeliveryCounts, i, tmpSize);
                        tmpDelCnt.clear();
                        i += tmpSize;
                    }                    
                }
                // Prepends the collected entries ahead of this view's own sent messages. Example:
                // with a predecessor holding 2 sent messages and this view holding 3, recover(3)
                // builds a 5-entry list and calls super.recover(5).
                super.sentPCounters.addAll(0, collectedPCounters);
                super.sentDeliveryCounts.addAll(0, collectedDeliveryCounts);
            }
        }
        super.recover(numCollected + numberOfMessages);
        // Lowers each stored last-delivered counter that lies above the recovered position.
        resetLDlvPCountersInDB(super.highestRecoveredPCounters);
    }

    /**
     * Validates the count against the sent list, then discards pending redeliveries and every sent
     * entry past the first numConsumedMessages before delegating. Example: with 5 sent,
     * numConsumedMessages 2 removes the range from 2 to 5, while 0 empties both lists.
     */
    public void delayClose(int numConsumedMessages) throws JMSException {
        if (numConsumedMessages > super.sentPCounters.size()) {
            throw new JMSServerException(JMSExceptionEnum.INTERNAL_INVALID_PARAMETER);
        }
        super.pCountersToRedeliver.removeAllElements();
        super.deliveryCountsToRedeliver.removeAllElements();
        int numSentPCounters = super.sentPCounters.size();
        if (numConsumedMessages == 0) {
            super.sentPCounters.removeAllElements();
            super.sentDeliveryCounts.removeAllElements();
        } else {
            super.sentPCounters.removeRange(numConsumedMessages, numSentPCounters);
            super.sentDeliveryCounts.removeRange(numConsumedMessages, numSentPCounters);
        }
        super.delayClose(numConsumedMessages);
    }

    public void closeView() throws JMSException {
        // Passes the whole sent list size as the count.
        closeView(super.sentPCounters.size());
    }

    public void closeView(int numConsumedMessages) throws JMSException {
        // Rejects closing while predecessorsPending is set, unless the count is 0.
        if (predecessorsPending && numConsumedMessages > 0) {
            throw new JMSServerException(JMSExceptionEnum.DELAYED_DURABLE_SUBSCRIBER_PENDING);
        }
        // Recovers the given number of sent messages, then lowers the stored last-delivered
        // counters to match, before the view leaves the chain.
        super.recover(numConsumedMessages);
        resetLDlvPCountersInDB(super.highestRecoveredPCounters);
        // Joins the neighbours directly so the chain skips this view; recover and getSentCursor on
        // the remaining views no longer reach it.
        if (succeedingConsumer != null) {
            succeedingConsumer.precedingConsumer = precedingConsumer;
        }
        if (precedingConsumer != null) {
            precedingConsumer.succeedingConsumer = succeedingConsumer;
        }
        super.closeView();
    }
   
    /**
     * Reduces the acknowledged counters to one maximum per priority and writes only priorities
     * whose maximum is positive. Entries of 0 and untouched priorities therefore cause no write.
     */
    private void updateLAckPCountersInDB(long[] pCounters) throws JMSException {
        int priority;
        long pCounter;
        long[] highestPCounters = new long[QueuingEngine.PRIORITIES_COUNT];
        for (int i = 0; i < pCounters.length; i++) {
            pCounter = pCounters[i];
            priority = QueuingEngineCommonImpl.getPriority(pCounter);
            if (pCounter > highestPCounters[priority]) {
                highestPCounters[priority] = pCounter;
            }
        }

        for (int i = 0; i < highestPCounters.length; i++) {
            if (highestPCounters[i] > 0) {
                persistencyService.updateLAckOfDurableTopicSubscriber(subscriberID, i, highestPCounters[i]);
            }
        }
    }

   
    private void updateLDlvPCountersInDB(MessageItem message) throws JMSException {
    	long pCounter = message.getPCounter();
    	int priority = QueuingEngineCommonImpl.getPriority(pCounter);
        // Only raises the stored value, with one write per new maximum.
        if (pCounter > lastDeliveredPCountersOnDB[priority]) {
            lastDeliveredPCountersOnDB[priority] = pCounter;
            persistencyService.updateLDlvOfDurableTopicSubscriber(subscriberID, priority, pCounter);
        }
    }
   
    private void resetLDlvPCountersInDB(long[] highestRecoveredPCounters) throws JMSException {
        long pCounter;
        for (int i = 0; i < highestRecoveredPCounters.length; i++) {
            pCounter = highestRecoveredPCounters[i];
            // Only lowers the stored value, down to the highest recovered counter of that
            // priority.
            if (pCounter < lastDeliveredPCountersOnDB[i]) {
                lastDeliveredPCountersOnDB[i] = pCounter;
                persistencyService.updateLDlvOfDurableTopicSubscriber(subscriberID, i, pCounter);
            }
        }
    }
    
    /**
     * Computes where a succeeding view's work list starts: the last acknowledged counters, raised
     * per priority to the highest sent counter. With nothing sent, the predecessor's cursor is
     * used recursively, and the head of the chain falls back to its acknowledged counters. Each
     * branch returns a newly built array.
     */
    public long[] getSentCursor() {
        long[] sentCursor = null;
        if (super.sentPCounters.size() > 0) {
            sentCursor = new long[QueuingEngine.PRIORITIES_COUNT];
            System.arraycopy(super.lastAckPCounters, 0, sentCursor, 0, sentCursor.length);
            for (int i = super.sentPCounters.size() - 1; i >= 0; i--) {
                long pCounter = super.sentPCounters.get(i);
                int priority = QueuingEngineCommonImpl.getPriority(pCounter);
                if (pCounter > sentCursor[priority]) {
                    sentCursor[priority] = pCounter;
                }
            }
        } else {
            if (precedingConsumer != null) {
                sentCursor = precedingConsumer.getSentCursor();
            } else {
                sentCursor = new long[QueuingEngine.PRIORITIES_COUNT];
                System.arraycopy(super.lastAckPCounters, 0, sentCursor, 0, sentCursor.length);
            }
        }

        return sentCursor;
    }

    public int getType() {
        return VIEW_TYPE_DURABLE;
    }

    /**
     * Returns 0 when this view heads its chain.
     */
    public long getPredecessorConsumerId() {
        long predecessorId = 0;
        if (precedingConsumer != null) {
            predecessorId = precedingConsumer.getConsumerId();
        }
        return predecessorId;
    }

}
