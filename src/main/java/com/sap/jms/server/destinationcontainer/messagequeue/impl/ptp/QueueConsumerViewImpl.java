/*
 * Tracks the messages handed to one queue consumer until they are acknowledged, committed or
 * recovered. peek picks the next message, either the work-list head or the head of the redelivery
 * deque, whichever ranks higher, and records it. moveForward then removes that message from its
 * source and appends it to sentMessages, so each moveForward relies on the peek just before it.
 * remove, commit and acknowledge(int) pop from the oldest end of sentMessages. recover flags sent
 * messages as redelivered and raises their counts, hands messages that reach the attempt limit to
 * the engine, and moves the rest into messagesToRedeliver in the same order. Closing points the
 * built-in bidirectional iterator at each deque in turn and hands this view to the engine.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.ArrayObject;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.engine.lib.util.base.BaseDeque;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessagesBidirectionalIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;

import javax.jms.JMSException;

public class QueueConsumerViewImpl extends ConsumerViewImpl implements MessagesBidirectionalIterator {

	private static final String LOG_COMPONENT = "server.destinationcontainer.messagequeue.impl.ptp.QueueConsumerViewImpl";
	
	/**
	 * Messages delivered but not yet settled, oldest on the left: moveForward pushes right and
	 * acknowledgement pops left.
	 */
	private BaseDeque 	sentMessages = null; 			
	/**
	 * Recovered messages waiting to be sent again; peek compares their left end with the work-list
	 * head.
	 */
	private BaseDeque 	messagesToRedeliver = null;
	/**
	 * Result of the last peek, used by moveForward; when it is null, moveForward does nothing.
	 */
	private MessageItem lastSentMessage = null;
	/**
	 * Kept beside the deque; it is cleared when moveForward empties the deque or when peek finds
	 * the deque empty.
	 */
	private boolean		hasMessagesToRedeliver = false;
	/**
	 * Messages that reached maxDeliveryAttempts during recover; they are passed to the engine and
	 * cleared before recover returns.
	 */
	private ArrayObject undeliverable = new ArrayObject();
	
	/**
	 * The deque that hasNext, next, prev and hasPrev walk; the iterateOver methods switch it.
	 */
	private BaseDeque iteratorQueue = null; 
	private MessageItem currentIteratorItem = null;
	private int iteratorState = ITERATOR_BEFORE_LIST; //0 - initial state, 1 - iterating over elements, 2 - after the last element
	
	private LogService logService = null;
	
	private boolean deliveryAttemptsLimited;
	private int maxDeliveryAttempts;
	
	/**
	 * Set by peek only when the message came from the redelivery deque, so moveForward clears the
	 * payload that peek loaded.
	 */
	private boolean hasToClearPayload;
	
	public QueueConsumerViewImpl(QueuingEngine queue, WorkList workList, long consumerId) throws JMSException {
		
		super(queue, workList);
		this.consumerId = consumerId;
		
		sentMessages = new BaseDeque();
		messagesToRedeliver = new BaseDeque();
		
		// These casts require a point-to-point engine; any other QueuingEngine fails here with
		// ClassCastException.
		logService = ((QueuingEnginePTPImpl)queue).getLogService();

		deliveryAttemptsLimited = ((QueuingEnginePTPImpl)queueEngine).isDeliveryAttemptsLimited();
		maxDeliveryAttempts = ((QueuingEnginePTPImpl)queueEngine).getMaxDeliveryAttempts();
		
		iterateOverSentMessages();
		
		if (logService.isLoggedInTrace(LogService.DEBUG)) { 
			logService.debug(LOG_COMPONENT, "dstid={0} Created consumer view id={1} jmsxDeliveryCountEnabled={2} "+
					"deliveryAttemptsLimited={3} maxDeliveryAttempts={4}", 
					new Object[]{ new Integer(queueEngine.getDestinationID()), new Long(consumerId), 
								  new Boolean(jmsxDeliveryCountEnabled), 
								  new Boolean(deliveryAttemptsLimited),
								  new Integer(maxDeliveryAttempts)} );
		}
		
	}
	
	public MessageRequest peek() throws JMSException {
		
		MessageItem message = null;
		hasToClearPayload = false;
		
		// Returns before lastSentMessage is touched, and moveForward also returns early, so no
		// state changes while the view is delayed.
		if(delayed) { //do not send any messages if this ConsumerView is delayed
			return null;
		}

		if(hasMessagesToRedeliver) {
		    // there are redelivered messages in messageToRedeliver queue
			MessageItem messageToRedeliver = (MessageItem)messagesToRedeliver.topLeft();
			// The flag was still set but the deque is empty, so the flag is reset and the work
			// list is used instead.
			if(messageToRedeliver == null) {
				hasMessagesToRedeliver = false;
				message = workList.getNextItem();
				if(message != null) {
				    hasToAdvance = true;
				    this.lastMessagePriority = message.getPriority();
				}
				else
				    hasToAdvance = false;
			} else {
			    // get highest prio message off worklist 
			    message = workList.getNextItem();
			    // When the work list is empty, or compareTo ranks its head after the redelivery
			    // head (a positive result), the redelivered message wins and the work-list item
			    // stays in place because hasToAdvance is false.
			    if(message == null || (message.compareTo(messageToRedeliver) > 0)) {
			        message = messageToRedeliver;
			        // The payload is loaded for this send only; moveForward clears it again
			        // through hasToClearPayload.
			        queueEngine.getRepository().loadPayload(messageToRedeliver);
			        hasToAdvance = false;
				    hasToClearPayload = true;
			    } else if (message != null) {
			        hasToAdvance = true;
			        this.lastMessagePriority = message.getPriority();
                }
			}
		} else { // no redelivered messages found

			message = workList.getNextItem();
			
			if(message != null) {
				hasToAdvance = true;
				this.lastMessagePriority = message.getPriority();
			} else {
				hasToAdvance = false;
			}
		}
	

		if(message != null) {
			
			// The internal flag set by recover becomes JMSRedelivered on the outgoing message and
			// is consumed at the first peek.
			if(message.getRedeliveredFlag()) {
				((MessageRequest)message).setJMSRedelivered(true);
				message.setRedeliveredFlag(false);
			}

			if(jmsxDeliveryCountEnabled) { // set JMSXDeliveryCount property in message properties
				
				// each message redelivery is counted
				int deliveryCount = message.getDeliveryCount() + 1;
								
				MessageRequest messageRequest = (MessageRequest)message;
				HashMapObjectObject properties = messageRequest.getMessageProperties();
				if(properties == null) properties = new HashMapObjectObject();
								
				properties.put("JMSXDeliveryCount", new Integer(deliveryCount));
														
				messageRequest.setMessageProperties(properties);
			} 
			
		}
			
		// Recorded even when it is null, so a moveForward with nothing peeked does nothing.
		lastSentMessage = message;
		
		return (MessageRequest) message;
	}
	
	public void moveForward() throws JMSException {

		if(delayed) { //do not send any messages if this ConsumerView is delayed
			return;
		}

		if(lastSentMessage != null) {
			// hasToAdvance, set by peek, says whether the message came from the work list or from
			// the left end of the redelivery deque.
			if(hasToAdvance)
				workList.removeFirstItem();
			else {
				messagesToRedeliver.popLeft();
				
				if(messagesToRedeliver.isEmpty())
					hasMessagesToRedeliver = false;
			}
			
			// Appended on the right, so sentMessages keeps delivery order for later
			// acknowledgement and recovery.
			sentMessages.pushRight(lastSentMessage);
			
            if(hasToClearPayload) {
                ((MessageRepositoryImpl) queueEngine.getRepository()).clearPayload(lastSentMessage);
            }
			
		}
	}
	
	
	public void remove() throws JMSException {
		// Acknowledges only the oldest outstanding message.
		MessageItem message = (MessageItem) sentMessages.popLeft();

		if(message == null)
			throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
			
		queueEngine.setMessageAcknowledged(message);
	}
	
	/**
	 * Pops the oldest numberOfMessages first and acknowledges them in one call. Throws if fewer
	 * are outstanding, after putting the popped ones back.
	 */
	public void acknowledge(int numberOfMessages) throws JMSException {
		// With numberOfMessages 0 an empty array is passed on. If 3 are asked for with 2
		// outstanding, the third pop fails and j runs 1 then 0, pushing both back on the left in
		// their original order.
		MessageItem messageItems[] = new MessageItem[numberOfMessages];
		
		for(int i = 0; i < numberOfMessages; i++) {
			MessageItem messageItem = (MessageItem) sentMessages.popLeft();

			if(messageItem == null) {
				for(int j = i - 1; j >= 0; j--)
					sentMessages.pushLeft(messageItems[j]);
				throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
			}
			
			messageItems[i] = messageItem;
			
		}
		
		queueEngine.setMessagesAcknowledged(messageItems);
	}
	
	public void acknowledge(long[] pCounters) throws JMSException {
		MessageItem messageItem;
		for(int i = 0; i < pCounters.length; i++) {
			// Each counter is checked and acknowledged before the next one, so counters before a
			// failing one stay acknowledged.
			messageItem = queueEngine.getRepository().getMessage(pCounters[i]);
			
			if(messageItem == null || !sentMessages.containsItem(messageItem)) {
				throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
			}

			sentMessages.removeElement(messageItem);

			queueEngine.setMessageAcknowledged(messageItem);
		}
	}

	
	public void commit() throws JMSException {
		// Commits the oldest outstanding message, in the same order as remove.
		MessageItem message = (MessageItem) sentMessages.popLeft();

		if(message == null)
			throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
			
		queueEngine.setMessageCommited(message);
	}
	
	public void recover(int numberOfMessages) throws JMSException {

		// Walks from the oldest sent message along item links. If fewer than numberOfMessages are
		// outstanding it throws, and the items before that point have already been flagged and
		// counted.
		MessageItem messageItem = (MessageItem)sentMessages.getFirstItem();
		MessageItem nextItem;
		
		long[] pCounters = new long[numberOfMessages];
		int num_pcounters = 0;
		
		for (int i = 0; i < numberOfMessages; i++) {
			if (messageItem == null) {
				throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REDELIVER);
			}
			// The next link is read before the item may be removed from sentMessages, so the walk
			// can continue.
			nextItem = (MessageItem) messageItem.getNext();
			messageItem.setRedeliveredFlag(true);
			
			// The count is raised before the limit check: with maxDeliveryAttempts 3, the recover
			// that lifts the count to 3 moves the message to undeliverable.
			messageItem.incrementDeliveryCount();
			
			// A message reaching maxDeliveryAttempts leaves sentMessages only when attempts are
			// limited. Every message that stays and is stored in the DB gets a pCounter.
			if(deliveryAttemptsLimited && messageItem.getDeliveryCount() >= maxDeliveryAttempts) {
				sentMessages.removeItem(messageItem);
				undeliverable.add(messageItem);
			} else if(messageItem.isStoredInDB()) {// only add message item if it is stored in DB
				
				pCounters[num_pcounters++] = messageItem.getPCounter();
			}
			messageItem = nextItem;
		}
		
		// create new pCounters array without empty items 
		if(num_pcounters < numberOfMessages) {
			// Trims the unused tail: recovering 5 messages where 2 hit the limit and 1 is not in
			// the DB leaves an array of 2 counters.
			long tmp[] = pCounters;
			pCounters = new long[num_pcounters];
			System.arraycopy(tmp, 0, pCounters, 0, num_pcounters);
		}

		PersistencyService persistencyService = ((QueuingEnginePTPImpl)queueEngine).getPersistencyService();
		
		// The persistence layer is told only about surviving messages that are stored in the DB.
		persistencyService.redeliverMessagesInQueue(queueEngine.getDestinationID(), pCounters);
		

		if(!this.delayed) {
			// Moves every remaining sent message, not only the recovered ones. Popping from the
			// right and pushing on the left keeps the order, so [A,B,C] becomes [A,B,C] in
			// messagesToRedeliver.
			while (true) {
				messageItem = (MessageItem)sentMessages.popRight();
				if (messageItem == null)
					break;
				messagesToRedeliver.pushLeft(messageItem);
			}

			hasMessagesToRedeliver = true;
		} else {
				// A delayed view does not redeliver; its remaining sent messages go to the engine
				// instead.
				processUnacknowledgedMessages();
		}
		
		// Undeliverable messages are handed over only after the persistence update, then the list
		// is emptied for the next call.
		if(deliveryAttemptsLimited && undeliverable.size() > 0) {
			((QueuingEnginePTPImpl)queueEngine).processUndeliverableMessages(undeliverable);
			undeliverable.clear();
		}		
	}
	
	
	public void closeView() throws JMSException { //recover ALL messages

		// Recovers every outstanding sent message.
		closeView(sentMessages.size()); 
	}

	public void closeView(int numConsumedMessages) throws JMSException {

		this.isClosed = true; 
		// The view leaves the engine and the work list before its messages are recovered and
		// handed back.
		queueEngine.removeConsumerView(this);
		workList.removeConsumerView(this);
		
		// recover the first non-confirmed-messages (NCM) with the redelivered flag set
		recover(numConsumedMessages); 

		// After recover has moved the sent messages into messagesToRedeliver, this passes both
		// deques to the engine and empties them.
		processUnacknowledgedMessages();
	}

	
	public void delayClose(int numConsumedMessages) throws JMSException { 
		this.delayed = true; 
		
		/* mark the queueConsumerView as delayed but keep the first NCM unacknowledged messages */

		if(numConsumedMessages > sentMessages.size()) {
			logService.error(LOG_COMPONENT, "Parameter numConsumedMessages (" + numConsumedMessages + ") bigger than number of messages in sent buffer (" + sentMessages.size() + ")");
			throw new JMSServerException(JMSExceptionEnum.INTERNAL_INVALID_PARAMETER);
		}

		BaseDeque ncm = new BaseDeque();
		MessageItem tmpMsg;
		
		// The oldest numConsumedMessages are set aside in order, so only the newer ones go to the
		// engine.
		for(int i = 0; i < numConsumedMessages; i++) {
			tmpMsg = (MessageItem) sentMessages.popLeft();
			ncm.pushRight(tmpMsg);
		}

		// process the rest of the unACKed messages (all NCM's have been removed already)
		processUnacknowledgedMessages();

		// restore all NCM messages into sentMessages
		sentMessages = ncm;
    }

	public void iterateOverSentMessages() {
				
		// Switching deques always resets the iterator to before the first item.
		iteratorQueue = sentMessages;
		reset();
	}
	
	public void iterateOverMessagesToRedeliver() {
		
		iteratorQueue = messagesToRedeliver;
		reset();
	}
	
	public MessageItem getFirstSentMessage() {
		return (MessageItem) sentMessages.getFirstItem();
	}
	
	public MessageItem getLastSentMessage() {
		return (MessageItem) sentMessages.getLastItem();
	}
	
	public MessageItem getFirstMessageToRedeliver() {
		return (MessageItem) messagesToRedeliver.getFirstItem();
	}
	
	public MessageItem getLastMessageToRedeliver() {
		return (MessageItem) messagesToRedeliver.getLastItem();
	}
	
	public void notifyStateListener() {				
		if(stateListener != null) {
			stateListener.stateChangedToNotEmpty();				
		}
	}
	
	private void processUnacknowledgedMessages() throws JMSException {

		/* ask queueEngine to process all messages where the PCounters have to be updated. 
			 The messagesToRedeliver contains only messages delivered to consumer so far
		*/

		  // process messages from messagesToRedeliver
		iterateOverMessagesToRedeliver();
		// The redelivery deque is handed over first, then sentMessages, and each is emptied after
		// the engine has seen it.
		queueEngine.processUnacknowledgedMessages(this);

		// delete all messages from messagesToRedeliver
		clearMessageQueue(messagesToRedeliver);
   
		
		  // process messages from sentMessages
		iterateOverSentMessages();
		queueEngine.processUnacknowledgedMessages(this);

		// delete all messages from sentMessages
		clearMessageQueue(sentMessages);
	}
	
	private void clearMessageQueue(BaseDeque queue) { queue.clear(); }
	
	public int getType() {
		return VIEW_TYPE_QUEUE;
	}

	
	public long getPredecessorConsumerId() {
		return 0;
	}
	
	/*
	 * implementation of MessagesBidirectionalIterator
	 */
	public boolean hasNext() {
		
		switch(iteratorState) {
			case ITERATOR_BEFORE_LIST:
			  	// Before the list, a next item exists exactly when the deque is not empty.
			  	return !iteratorQueue.isEmpty();
		  		
		  	case ITERATOR_IN_LIST: 
		  		// Relies on the item links that the deque maintains between its items.
		  		return currentIteratorItem.getNext() != null;

		  	case ITERATOR_AFTER_LIST:
		  	default:
		  		return false;
		}
	}
	
	public MessageItem next() throws JMSException {
		switch(iteratorState) {
			case ITERATOR_BEFORE_LIST:
				if(!iteratorQueue.isEmpty()) {
					currentIteratorItem = (MessageItem) iteratorQueue.getFirstItem();
					iteratorState = ITERATOR_IN_LIST;
				}
				// On an empty deque the state stays before the list and null is returned.
				return currentIteratorItem;
		  		
		  	case ITERATOR_IN_LIST:
		  		currentIteratorItem = (MessageItem) currentIteratorItem.getNext();
		  		if(currentIteratorItem == null) {
		  			// Stepping past the last item moves to the after state, from which prev starts
		  			// again at the tail.
		  			iteratorState = ITERATOR_AFTER_LIST;
		  		} 
		  		return currentIteratorItem;
		  		
		  	case ITERATOR_AFTER_LIST: 
		  		return null;
		  	default:
		  		return null;
		}
	}
	
	public void reset() {
	  	currentIteratorItem = null;
	  	iteratorState = ITERATOR_BEFORE_LIST;
	}
	
	public boolean hasPrev() {
		switch(iteratorState) {
	  		case ITERATOR_BEFORE_LIST: return false;
	  		case ITERATOR_IN_LIST: return currentIteratorItem.getPrev() != null;
	  		// From after the end, prev goes back to the last item, so a backward walk has
	  		// something to return exactly when the deque is not empty.
	  		case ITERATOR_AFTER_LIST: return !iteratorQueue.isEmpty();
	  		default: return false;
		}
	}

	public MessageItem prev() throws JMSException {
		switch(iteratorState) {
	  		case ITERATOR_BEFORE_LIST: return null;
	  		
	  		case ITERATOR_IN_LIST: 
	  			currentIteratorItem = (MessageItem) currentIteratorItem.getPrev();
		  		if(currentIteratorItem == null) {
		  			// Stepping before the first item returns to the initial state, so next starts
		  			// again at the head.
		  			iteratorState = ITERATOR_BEFORE_LIST;
		  		} 
	  			return currentIteratorItem;
	  		
	  		case ITERATOR_AFTER_LIST: 
	  			if(!iteratorQueue.isEmpty()) {
	  				currentIteratorItem = (MessageItem) iteratorQueue.getLastItem();
	  				iteratorState = ITERATOR_IN_LIST;
	  			}
	  			return currentIteratorItem;
	  		default: return null;
		}
	}
	
	/**
	 * Sets up a backward walk: the first prev returns the last item of the current deque.
	 */
	public void resetToEnd() {
		currentIteratorItem = null;
		iteratorState = ITERATOR_AFTER_LIST;
	}
	
	public void close() throws JMSException {
		//no processing needed
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String sep = ";";
		sb.append('(');
		sb.append(queueEngine.getDestinationID());
		sb.append(')');
		sb.append(" QueueConsumerView = {");
		
		// sentMessages
		sb.append("sentMessages=[");
		// Lists the pCounters of the sent messages joined by '|', using indexed access on the
		// deque.
		for(int i = 0; i < sentMessages.size(); i++) {
			if(i != 0) sb.append('|');
			MessageRequest message = (MessageRequest)sentMessages.getItem(i);
			sb.append(message.getPCounter());
		}
		sb.append(']');
		
		// messagesToRedeliver
		sb.append(sep);
		sb.append("messagesToRedeliver=[");
		for(int i = 0; i < messagesToRedeliver.size(); i++) {
			if(i != 0) sb.append('|');
			MessageRequest message = (MessageRequest)messagesToRedeliver.getItem(i);
			sb.append(message.getPCounter());
		}
		sb.append(']');
		

		sb.append('}');
		
		return sb.toString();
	}
}
