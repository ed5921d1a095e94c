/*
 * Lets a queue browser walk a selector-filtered, priority-ordered work list with a single cursor.
 * getCurrentItem fills the list from the repository whenever the cursor is null and points the
 * cursor at the first handle. peek hands out the cursor's message with its payload loaded, and can
 * add a JMSXDeliveryCount property. moveForward drops the current handle, releases the repository
 * reference that addMessageInternal took for it, and steps the cursor to the next handle. Once the
 * cursor runs off the end it is null, so the next getCurrentItem call refills the list.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandlePool;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.protocol.message.MessageRequest;

import javax.jms.JMSException;

public class BrowserViewImpl extends SelectorWorkListBase implements BrowserView {

	
	/**
	 * Cursor containing the message which was sent to the consumer 
	 */
	protected MessageHandle cursor = null;
	
	protected long consumerId; 
	
	/* indicates that this browserview is closed and cannot be used anymore*/
	protected boolean isClosed = false; 
	
	/* indicates that this browserview is delayed - cannot be used anymore*/
	protected boolean delayed = false; 
	
	protected boolean jmsxDeliveryCountEnabled;	// if true - JMSXDeliveryCount delivery will be tracked and returned to client
	
	/**
	 * Passed as the process-count argument when this view fills its work list from the repository.
	 */
	public static final int PROCESS_COUNT_IGNORED = -1;
	
	public BrowserViewImpl(QueuingEngine engine, MessageHandlePool handlePool, String selectorString, long consumerId) throws JMSException {
		super(engine, handlePool, selectorString);
		this.consumerId = consumerId;	
		// Read once here, so peek follows the engine setting as it was when this view was created.
		this.jmsxDeliveryCountEnabled = engine.isJMSXDeliveryCountEnabled();
	}
	
	public MessageRequest peek() throws JMSException {
		
		// May trigger a repository refill when no cursor is set.
		MessageItem message = getCurrentItem();

		if(message != null) {
			// The item can come back from the repository without its payload, so the payload is
			// loaded before the message is handed out.
			if(!message.isLoaded()) {
				super.queueEngine.getRepository().loadPayload(message);
			}			

			if(jmsxDeliveryCountEnabled) {
				// The stored count is reported as is; browsing does not add one the way the
				// consumer view's peek does.
				int deliveryCount = message.getDeliveryCount();
				MessageRequest messageRequest = (MessageRequest)message;
				
				HashMapObjectObject properties = messageRequest.getMessageProperties();
				// Messages without properties get a fresh map so the count can still be attached.
				if(properties == null) properties = new HashMapObjectObject();
								
				properties.put("JMSXDeliveryCount", new Integer(deliveryCount));
				
				messageRequest.setMessageProperties(properties);
			}
		}
		
		// Returns null when nothing matches the selector.
		return (MessageRequest) message;
		
	}
	
	
	
	public void release() {
		//no processing needed
	}
	
	public void noMoreMessages() {
		//no processing needed
	}
	
	public void newMessagesNotification() {
		//no processing needed
	}
	
	
	
	public void moveForward() throws JMSException {
		
		if(cursor != null) {
			MessageItem currentItem = super.repository.getMessage(cursor);
			// Keeps sizeInBytes in step with the handles still held in the work list.
			super.sizeInBytes -= currentItem.getSize();

			if(currentItem.getProcessedCount() == 1) {
				// clear payload from message repository when the processed count is one
				((MessageRepositoryImpl)super.repository).clearPayload(currentItem);
			}
			
			// Releases the reference that addMessageInternal took when the item entered this list.
			super.repository.decrementReferenceCounter(currentItem);
		
			super.priorityQueue.deleteItem(cursor);
			// After the last handle the cursor becomes null, which makes the next getCurrentItem
			// refill the list.
			cursor = (MessageHandle) cursor.getNextPriorityQueueItem();
		}
	}
	
	
	public void closeView() {
		
		this.isClosed = true;
		// The view leaves the engine first, and only then are its work list and last-item tracking
		// cleared.
		super.queueEngine.removeBrowserView(this);
		clearWorkList();
		clearLastItems();
	}
	
	/**
	 * The consumed count does not matter for a browser; this closes exactly like closeView().
	 */
	public void closeView(int numConsumedMessages) throws JMSException {
		
		closeView();
	}
	
	public boolean isClosed() {
		return this.isClosed;
	}

	
	public void delayClose(int numConsumedMessages) throws JMSException {
		// Only records the flag; peek and moveForward in this class do not check it.
		this.delayed = true; 
	}
	public boolean isDelayed() {
		return this.delayed; 
	}

	
	public int getType() {
		return VIEW_TYPE_BROWSER;
	}


	public MessageItem getCurrentItem() throws JMSException {

		if(cursor == null) {
			if(!priorityQueue.isEmpty()) {
				// Handles left from an earlier fill are dropped so the refill does not add them a
				// second time.
				clearWorkList();
			}
			repository.fillUpSelectorWorklist(this, this, false, super.fetchSize, super.messageSelector, PROCESS_COUNT_IGNORED);
			
			cursor = (MessageHandle) super.priorityQueue.getFirstItem();
		}
		
		if(cursor == null) {
			// Nothing left to browse, so the last-item tracking is reset as well.
			clearLastItems();
			return null;
		}

		return super.repository.getMessage(cursor);
	}
	
	
	public void addMessageInternal(MessageItem messageItem) {
		MessageHandleImpl messageHandle = (MessageHandleImpl) super.handlePool.getObject();
		messageHandle.setMessageItem(messageItem);
		int priority = messageItem.getPriority();

		super.priorityQueue.enqueueWithPriority(messageHandle, priority);
		
		// This reference is given back in moveForward when the cursor passes the item.
		repository.incrementReferenceCounter(messageHandle);

		
		updateCursor(messageItem);
	}
	
	

	public String toString() {
		StringBuffer sb = new StringBuffer();
		String sep = ";";
		sb.append('(');
		sb.append(repository.getDestinationID());
		sb.append(')');
		sb.append(" BrowserView = {");
		
		
		super.toString(sb);
		
		// cursor 
		sb.append(sep);
		sb.append("cursor=");
		if(cursor != null)
			sb.append(QueuingEngineCommonImpl.messageToString((MessageRequest)cursor.getMessage()));
		else
			sb.append("null");
		
		// isClosed 
		sb.append(sep);
		sb.append("isClosed=");
		sb.append(isClosed);
		
		
		sb.append('}');
		
		return sb.toString();
	}
	
	public long getConsumerId() { return consumerId; }
	
	public long getPredecessorConsumerId() {
		// Browsers have no predecessor consumer, so this is always 0.
		return 0;
	}


}
