/*
 * Tracks one topic subscriber's position over its worklist, mixing new messages from the worklist
 * with recovered messages waiting for redelivery. peek chooses the next message and remembers its
 * priority counter and delivery count. moveForward then commits that choice: it takes the message
 * out of the worklist or the redelivery lists and appends it to the sent buffers. acknowledge
 * consumes sent entries from the front and records the last acknowledged counter per priority,
 * while recover pushes sent entries back in front of the redelivery lists. Each moveForward must
 * follow a peek, and after a peek that returned null it does nothing.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub;

import com.sap.engine.lib.util.ArrayInt;
import com.sap.engine.lib.util.ArrayLong;
import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;

public class TopicConsumerViewImpl extends ConsumerViewImpl
{	
	/**
	 * sentPCounters and sentDeliveryCounts are parallel lists in delivery order, so index i of
	 * each describes the same message; the two redelivery lists pair up the same way.
	 */
	protected ArrayLong sentPCounters = null;
	protected ArrayLong pCountersToRedeliver = null;
	protected ArrayInt sentDeliveryCounts = null;
	protected ArrayInt deliveryCountsToRedeliver = null;
	
	protected byte highestPriorityToRedeliver = 0;
	protected boolean hasMessagesToRedeliver = false;
	
	/**
	 * These arrays are indexed by message priority and hold priority counters.
	 */
	protected long[] lastAckPCounters = null;
	protected long pCounterLastPeek = 0;
	protected int deliveryCountLastPeek = 0;
	protected long[] highestRecoveredPCounters = null;
	
	protected LogService logService = null;

	public TopicConsumerViewImpl(QueuingEngine mq, WorkList wl, 
		long consumerId) throws JMSException
	{
		// The arrays start zero-filled, and the acknowledged position is then copied from the
		// worklist's retrieved counters; the cast needs wl to be a WorkListImplBase.
		this(mq, wl, consumerId, new long[QueuingEngine.PRIORITIES_COUNT], new long[QueuingEngine.PRIORITIES_COUNT]);
		
		long[] lastPCounters = ((WorkListImplBase) wl).lastPCounters;
		System.arraycopy(lastPCounters, 0, lastAckPCounters, 0, lastAckPCounters.length);
	}
	
	
	/**
	 * Both arrays are kept by reference, so a caller that passes them shares them with this view.
	 */
	public TopicConsumerViewImpl(QueuingEngine mq, WorkList wl, 
		long consumerId, long[] lastAckPCounters, long[] highestRecoveredPCounters) throws JMSException
	{
		super(mq, wl);
		
		this.consumerId = consumerId;
		this.sentPCounters =  new ArrayLong();
		this.pCountersToRedeliver =  new ArrayLong();
		this.sentDeliveryCounts =  new ArrayInt();
		this.deliveryCountsToRedeliver = new ArrayInt();
		this.lastAckPCounters = lastAckPCounters;
		this.highestRecoveredPCounters = highestRecoveredPCounters;
		this.logService = ((QueuingEngineCommonImpl) mq).getLogService();
	}
	
	
	public long[] getLastAckPCounters()
	{
		return this.lastAckPCounters;
	}
	
	
	public MessageRequest peek() throws JMSException
	{
		MessageItem item = null;
		int deliveryCount = 1;
		
		// A delayed view hands out nothing; it stays registered but stops delivering.
		if (delayed)
		{
			return null;
		}
		
		if (hasMessagesToRedeliver)
		{
			if (pCountersToRedeliver.isEmpty())
			{
				hasMessagesToRedeliver = false;
				
				item = workList.getNextItem();
				if (item != null)
				{
					item.setRedeliveredFlag(false);
					hasToAdvance = true;
					lastMessagePriority = item.getPriority();
				}
				else
				{
					hasToAdvance = false;
				}
			}
			else
			{
				item = workList.getNextItem();
				long pCounterToRedeliver = pCountersToRedeliver.firstElement();
				
				if (item == null || QueuingEngineCommonImpl.getPriority(pCounterToRedeliver) >= item.getPriority())
				{
					// Redeliver the next recovered message, since its priority is not lower
					// than that of the next message in the worklist.
					item = queueEngine.getRepository().getMessage(pCounterToRedeliver);
					// The count stored at recovery plus one, so a message first delivered with
					// count 1 and then recovered is redelivered with count 2.
					deliveryCount = deliveryCountsToRedeliver.firstElement() + 1;
					// A false hasToAdvance tells moveForward to consume from the redelivery lists
					// instead of the worklist.
					hasToAdvance = false;
				}
				else
				{
					if (item != null)
					{
						item.setRedeliveredFlag(false);
						hasToAdvance = true;
						lastMessagePriority = item.getPriority();
					}
					else
					{
						hasToAdvance = false;
					}
				}
			}
		}
		else
		{
			item = workList.getNextItem();
			if (item != null)
			{
				item.setRedeliveredFlag(false);
				hasToAdvance = true;
				lastMessagePriority = item.getPriority();
			}
			else
			{
				hasToAdvance = false;
			}
		}
		
		
		if (item != null)
		{
			long pCounter = item.getPCounter();
			// The flag is raised again when the counter is at or below the highest recovered
			// counter for its priority.
			setRedeliveredFlag(item);
			pCounterLastPeek = pCounter;
			deliveryCountLastPeek = deliveryCount;
			
			// The payload is loaded lazily, only for the message actually handed out.
			if (!item.isLoaded())
			{
				queueEngine.getRepository().loadPayload(item);
			}
			
			if (this.jmsxDeliveryCountEnabled)
			{
				// Set JMSXDeliveryCount message property:
				MessageRequest mr = (MessageRequest) item;
				HashMapObjectObject props = mr.getMessageProperties();
				if (props == null) { props = new HashMapObjectObject(); }
				props.put("JMSXDeliveryCount", new Integer(deliveryCount));
				mr.setMessageProperties(props);
			}
		}
		else
		{
			// Zero marks "not positioned", which moveForward checks before consuming anything.
			pCounterLastPeek = 0;
			deliveryCountLastPeek = 0;
		}
		
		return (MessageRequest) item;
	}
	
	
	public void moveForward() throws JMSException
	{
		if (delayed)
		{
			return;
		}
		
		if (pCounterLastPeek == 0)
		{
			// the view is not positioned on any message
			return;
		}

		if (hasToAdvance)
		{
			workList.removeFirstItem();
		}
		else
		{
			pCountersToRedeliver.removeAt(0);
			if (pCountersToRedeliver.isEmpty())
			{
				hasMessagesToRedeliver = false;
			}
			deliveryCountsToRedeliver.removeAt(0);
		}

		// The peeked counter and count are recorded so that a later acknowledge or recover can act
		// on them in delivery order.
		sentPCounters.add(pCounterLastPeek);
		sentDeliveryCounts.add(deliveryCountLastPeek);
	}
	
	
	public void acknowledge(int numberOfMessages) throws JMSException
	{
		// The lock is taken on the per-priority array, which the constructor may have shared with
		// its caller.
		synchronized (lastAckPCounters)
		{
			for (int i = 0; i < numberOfMessages; i++)
			{
				if (sentPCounters.isEmpty())
				{
					// Entries acknowledged earlier in this loop stay removed when the exception is
					// thrown.
					throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
				}
				long pCounter = sentPCounters.removeAt(0);
				sentDeliveryCounts.removeAt(0);
				int priority = QueuingEngineCommonImpl.getPriority(pCounter);
				// Later acknowledgements overwrite earlier ones of the same priority, so each slot
				// keeps the last one.
				lastAckPCounters[priority] = pCounter;
			}
		}
	}
	
	public void recover(int numberOfMessages) throws JMSException
	{
		int sentBufferSize = sentPCounters.size();
		if (sentBufferSize < numberOfMessages)
		{
			throw new JMSServerException(JMSExceptionEnum.NO_MESSAGE_TO_REMOVE);
		}
		
		// Update the highestRecoveredPCounters array:
		for (int i = numberOfMessages - 1; i >= 0; i--)
		{
			// Only the first numberOfMessages sent entries raise the per-priority highest
			// recovered counter; these are the messages the client actually saw.
			long pCounter = sentPCounters.get(i);
			int priority = QueuingEngineCommonImpl.getPriority(pCounter);
			if (highestRecoveredPCounters[priority] < pCounter)
			{
				highestRecoveredPCounters[priority] = pCounter;
			}
		}
		
		// Add the pCounters & delivery counters to be redelivered:
		pCountersToRedeliver.addAll(0, sentPCounters);
		
		// Entries past numberOfMessages are requeued as never delivered, so their counts drop by
		// one before peek adds one back. For example, counts [1,1,1] with recover(1) become
		// [1,0,0] and are redelivered as 2, 1, 1.
		for (int i = numberOfMessages; i < sentBufferSize; i++)
		{
			sentDeliveryCounts.set(i, sentDeliveryCounts.get(i) - 1);
		}
		// Inserting at index 0 places the recovered messages ahead of any that are still waiting
		// for redelivery.
		deliveryCountsToRedeliver.addAll(0, sentDeliveryCounts);
		
		// Clear the buffers:
		sentPCounters.clear();
		sentDeliveryCounts.clear();
		
		hasMessagesToRedeliver = true;
	}
	
	
	public void closeView() throws JMSException
	{
		isClosed = true;
		
		// Removing the view from the worklist also clears the worklist's queued messages and
		// deregisters the worklist from the engine.
		queueEngine.removeConsumerView(this);
		workList.removeConsumerView(this);
	}
	
	
	public void closeView(int numConsumedMessages) throws JMSException
	{
		closeView();
	}
	
	
	public void delayClose(int numConsumedMessages) throws JMSException
	{
		delayed = true;
	}
	
	
	public int getType()
	{
		return VIEW_TYPE_TOPIC;
	}
	

	protected void setRedeliveredFlag(MessageItem message)
	{
		if (message.getPCounter() <= highestRecoveredPCounters[message.getPriority()])
		{
			message.setRedeliveredFlag(true);
		}
	}

	
	public long getPredecessorConsumerId() 
	{
		// A non-durable subscriber has no predecessor.
		return 0;
	}

}
