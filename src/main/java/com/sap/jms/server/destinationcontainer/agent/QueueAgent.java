/*
 * Delivers queued messages to the queue's consumers, one message per started consumer per pass,
 * honouring each consumer's free client byte limit. The agent thread system calls run, which walks
 * a snapshot of the started consumers and hands each one to processConsumer under run_lock, then
 * puts the agent back in the thread system's queue. The load-balance behaviour read from the
 * QueueMBean decides how several consumers share the queue: exclusive mode refuses a second
 * registration, while stack mode only truly unblocks the first registered consumer and, on
 * unregistration, starts the consumer at index 1. A configuration notification re-reads and
 * re-validates that behaviour.
 */
package com.sap.jms.server.destinationcontainer.agent;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.engine.lib.util.iterators.SnapShotEnumeration;
import com.sap.jms.configuration.ChangedNotification;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.server.JMSServerFrame;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ConsumersContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.ClientView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueue;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;
import javax.management.Notification;

/**
 * Agent which process messages in queue.
 *
 */
public class QueueAgent extends Agent {

	/**
	 * Component name passed to every log call of this agent.
	 */
	private static final String LOG_COMPONENT = "server.destinationcontainer.agent.QueueAgent";
	
    /**
     * behavior type for multiple consumers of the same queue
     */
    private int multipleDeliveryType = -1;
    
    /** exclusive delivery: do not accept a new consumer if there is already one consumer.
    */
   private static final byte MULTIPLE_DELIVERY_EXCLUSIVE = 1;
   
   /** stack delivery: if the first consumer is blocked (i.e. it has to wait 
    * a for new message), try to deliver a message to second one etc */
   private static final byte MULTIPLE_DELIVERY_STACK = 2;
   
   /** round robbon delivery between the consumers*/
   private static final byte MULTIPLE_DELIVERY_ROUND = 3;

    /**
     * Kept after construction so handleNotification can re-read the load-balance behaviour from
     * the same MBean.
     */
    private QueueMBean queueMBean = null;

    /**
     * Reads the load-balance behaviour once; any value outside 1..3 aborts construction, so
     * multipleDeliveryType only ever holds 1, 2 or 3.
     */
    public QueueAgent(DestinationContext destinationContext,
            ServiceContext serviceContext, MessageQueue activeMessageQueue) throws JMSException{
        super(destinationContext, serviceContext, activeMessageQueue);
        queueMBean = (QueueMBean) destinationContext.getDestinationMBean();
        this.multipleDeliveryType = queueMBean.getLoadBalanceBehavior();
        if (this.multipleDeliveryType < MULTIPLE_DELIVERY_EXCLUSIVE || this.multipleDeliveryType > MULTIPLE_DELIVERY_ROUND){
        	throw new JMSServerException(JMSExceptionEnum.INCORRECT_CONFIGURATION_PROPERTY, new Object[]{"LOADBALANCE BEHAVIOUR"}); 
        }
    }

    public void registerConsumerContext(final ConsumersContext consumer)
            throws JMSException {
    	// Only new registrations are checked, so switching to exclusive later through a
    	// notification leaves existing consumers in place.
    	if (this.multipleDeliveryType == MULTIPLE_DELIVERY_EXCLUSIVE && super.consumers.size() > 0){
    		throw new JMSServerException(JMSExceptionEnum.LOADBALANCE_EXLUSIVE);
    	}
        super.registerConsumerContext(consumer);
    }

    public void run() {
        ConsumersContext consumer = null;
        SnapShotEnumeration iterator = null;
        try {
		    // A snapshot enumeration lets processConsumer remove consumers from startedConsumers
		    // while the loop runs.
		    iterator = this.startedConsumers.elementsEnumeration();
		    while (iterator.hasNext()) {
		        try {
		            consumer = (ConsumersContext) iterator.next();
		            if (consumer == null)
		                continue;
		            processConsumer(consumer);
		        } catch (Exception e) {
		        	e.printStackTrace();
		            super.logService.exception(LOG_COMPONENT, e);
		            // A consumer whose processing throws is unregistered with a queue limit of -1,
		            // so one bad consumer does not stop the pass for the others.
		            try {
		                unregisterConsumerContext(consumer.getConsumerId(),
		                        -1);
		            } catch (JMSException ex) {
		                super.logService.exception(LOG_COMPONENT, ex);
		            }
		        }
		    }
		}catch(Exception e){
            super.logService.exception(LOG_COMPONENT, e);
		}finally {
		    // Runs even after an exception, so the agent is always handed back to the agent thread
		    // system for its next pass.
		    super.serviceContext.getAgentThreadSystem().queueAgent(this);
		}
    }

    protected void processConsumer(ConsumersContext consumer)
            throws JMSException {
        long consumerId = consumer.getConsumerId();
        synchronized (this.run_lock) {
            ClientView view = consumer.getConsumerView();
            // A consumer with no view, a closed view or a false state is dropped from the started
            // set and gets nothing in this pass.
            if (view == null || view.isClosed()
                    || !consumer.getState()) {
                this.startedConsumers.remove(consumer);
                return;
            }
            // peek leaves the message at the head; it is consumed only by moveForward after a
            // successful enqueue.
            MessageRequest message = view.peek();
            if (message == null) {
                /*
                 * Browsers are notified explicitly that the enumeration
                 * has reached its end.
                 */
                if (view instanceof BrowserView){
                    MessageRequest mr = (MessageRequest) super.packetFactory.createMessageRequest(consumer
                            .getSessionContext(), PacketTypes.GENERIC_MESSAGE, 0);
                    mr.setConsumerID(consumer.getConsumerId());
                    HashMapObjectObject prop = new HashMapObjectObject();
                    prop.put("JMS_SAP_EnumEnd", new Boolean(true));
                    mr.setMessageProperties(prop);
                    super.serviceContext.getDestinationContainer().getOutboundBus().enqueue(
                        mr);
                }
                // An exhausted view blocks the consumer, which takes no further part until it is
                // unblocked.
                this.blockConsumer(consumer.getConsumerId(), false);
                return;
            }
            long pc = ((MessageItem)message).getPCounter();
            // An empty buffer only produces a warning, if warnings are traced, and the message is still
            // delivered.
            if (message.getBuffer() == null
                    && super.logService.isLoggedInTrace(LogService.WARNING)) {
            	super.logService.warning(LOG_COMPONENT, "dstid={0} Message {1} has empty buffer", new Object[]{new Integer(this.m_destination_id),  new Long(pc)});
            }
            // Example: with a free limit of 1000, a 300-byte message is sent and the limit drops
            // to 700; a following 800-byte message then exceeds 700 and takes the branch below.
            int len = message.getLength();
            int comsumerLimitLocal = consumer.getFreeClientLimit();
            if (len > comsumerLimitLocal) {
                // Instead of the oversized message, a generic notice carrying JMS_SAP_EndMessage
                // and JMS_SAP_NextSize (the needed length) is sent, and delivery to this consumer
                // stops; the real message is not moved past, so it is delivered first once
                // delivery resumes.
                message = (MessageRequest) super.packetFactory.createMessageRequest(consumer
                        .getSessionContext(), PacketTypes.GENERIC_MESSAGE, 0);
                message.setConsumerID(consumer.getConsumerId());
                HashMapObjectObject prop = new HashMapObjectObject();
                prop.put("JMS_SAP_EndMessage", new Boolean(true));
                prop.put("JMS_SAP_NextSize", new Integer(len));
                message.setMessageProperties(prop);
                message.flush();
                comsumerLimitLocal = 0;
                this.stopConsumerDelivery(consumer);
                super.serviceContext.getDestinationContainer().getOutboundBus().enqueue(
                	message);
            } else {
                if (JMSServerFrame.POOL_USED) {
                    // With pooling on, a clone is sent, so setting the session and consumer ids
                    // below does not change the item held in the queue.
                    message = (MessageRequest) message.clone();
                }
                message.setSessionID(consumer.getSessionContext());
                message.setConsumerID(consumer.getConsumerId());
                super.serviceContext.getDestinationContainer().getOutboundBus().enqueue(
                	message);
                view.moveForward();
                consumer.setFreeClientLimit(consumer.getFreeClientLimit()  - 
                        len);
                if (super.logService.isLoggedInTrace(LogService.DEBUG)) {
                    super.logService.debug(
                        LOG_COMPONENT, 
                        "dstid={0} consumer={1} Message {2} delivered",
                        new Object[] {new Integer(this.m_destination_id), new Long(consumerId), new Long(pc)});
                }

            }
        }
    }

    /**
     * Unblock consumer with the given id
     * @param consumerId id of a consumer
     * @param allowSleep
     * @throws JMSException
     */
    public void unblockConsumer(long consumerId, boolean allowSleep) throws JMSException{    	
    	// Exclusive and round-robin use the base unblocking; stack mode treats the consumer under
    	// the first key specially.
    	switch (this.multipleDeliveryType){
    	case MULTIPLE_DELIVERY_EXCLUSIVE: 
    	case MULTIPLE_DELIVERY_ROUND:
    		super.unblockConsumer(consumerId, allowSleep);
    		break;
    	case MULTIPLE_DELIVERY_STACK:
    		// In stack mode only the first consumer key is unblocked through the base class; any
    		// other consumer only has its blocked flag cleared and is not added back to the
    		// started set here.
    		long firstConsumerId = this.consumers.getAllKeys()[0];
    		if (consumerId == firstConsumerId){
    			super.unblockConsumer(consumerId, allowSleep);
    		}else{
    			synchronized (this.run_lock) {
					ConsumersContext consumer = (ConsumersContext) this.consumers.get(consumerId);
					consumer.setBlocked(false);
				}
    		}
    	}
    }
    
    public void unregisterConsumerContext(long consumerId, int queueLimit)
	throws JMSException {

		synchronized (this.run_lock) {
		    // With more than one consumer in stack mode, the value at index 1 is put into the
		    // started set before removal, unless it is blocked.
		    if (this.multipleDeliveryType == MULTIPLE_DELIVERY_STACK
		            && this.consumers.size() > 1) {
		        if (!((ConsumersContext) this.consumers.getAllValues()[1])
		                .isBlocked()) {
		            this.startedConsumers.add(this.consumers.getAllValues()[1]);
		        }
		    }
		}
		// Called after run_lock is released, so the base removal runs outside this lock.
		super.unregisterConsumerContext(consumerId, queueLimit);
    }

    public void handleNotification(Notification notification, Object handback) {
        // ChangedNotification and null are ignored; every other notification first goes to the
        // base class.
        if (notification!=null && !(notification instanceof ChangedNotification)){
            super.handleNotification(notification, handback);
            Object source = notification.getSource();
            // Notifications from the server instance MBean stop after the base handling and do not
            // reload the delivery type.
            if (source instanceof JMSServerInstanceMBean){
                return;
            }
            try {
                // If the reload fails or reads a value the constructor would reject, the previous
                // delivery type stays in effect.
                int loadBalanceBehavior = queueMBean.getLoadBalanceBehavior();
                if (loadBalanceBehavior < MULTIPLE_DELIVERY_EXCLUSIVE || loadBalanceBehavior > MULTIPLE_DELIVERY_ROUND){
                	throw new JMSServerException(JMSExceptionEnum.INCORRECT_CONFIGURATION_PROPERTY, new Object[]{"LOADBALANCE BEHAVIOUR"});
                }
                this.multipleDeliveryType = loadBalanceBehavior;
            } catch (JMSException e) {
                super.logService
                        .exception(
                            LogService.INFO,
                            "server.destinationcontainer.agent.QueueAgent.handleNotification()",
                            e);
            }
        }
    }
}
