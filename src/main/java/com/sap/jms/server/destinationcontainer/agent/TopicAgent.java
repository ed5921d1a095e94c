/*
 * Delivers topic messages to each started subscriber, one message per consumer per pass, limited
 * by the consumer's free client byte count. The agent thread system calls run, which walks a
 * snapshot of the started consumers, passes each to processConsumer under run_lock, unregisters
 * any consumer whose processing throws, and finally puts the agent back in the thread system's
 * queue. processConsumer peeks the consumer's topic view, blocks the consumer when the view is
 * empty, sends a size notice when the next message is too large, and otherwise sends the message
 * and advances the view.
 */
package com.sap.jms.server.destinationcontainer.agent;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.engine.lib.util.iterators.SnapShotEnumeration;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.server.JMSServerFrame;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ConsumersContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueue;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub.TopicConsumerViewImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;

/**
 * Agent which process messages in topic.
 *
 */
public class TopicAgent extends Agent {

	/**
	 * Component name passed to every log call of this agent.
	 */
	private static final String LOG_COMPONENT = "server.destinationcontainer.agent.TopicAgent";

    public TopicAgent(DestinationContext destinationContext,
            ServiceContext serviceContext, MessageQueue activeMessageQueue) throws JMSException{
        super(destinationContext, serviceContext, activeMessageQueue);
    }

    
    /**
     * Returns every registered consumer, not only those in the started set.
     */
    public Object[] getConsumerContexts(){
        return this.consumers.getAllValues();
    }
    
    public void run() {
        ConsumersContext consumer = null;
	    try {
	        // A snapshot enumeration lets processConsumer remove consumers from startedConsumers
	        // while the loop runs.
	        SnapShotEnumeration iterator = this.startedConsumers.elementsEnumeration();
	        while (iterator.hasNext()) {
	            try {
	                consumer = (ConsumersContext) iterator.next();
	                if (consumer == null)
	                    continue;
	                processConsumer(consumer);
	            } catch (Exception e) {
	                super.logService.exception(LOG_COMPONENT, e);
	                try {
	                    // A consumer whose processing throws is unregistered with a queue limit of
	                    // -1, so the remaining consumers are still served in this pass.
	                    unregisterConsumerContext(consumer.getConsumerId(), -1);
	                } catch (JMSException ex) {
	                    super.logService.exception(LOG_COMPONENT, ex);
	                }
	            }
	        }
        } catch (Exception e) {
            super.logService.exception(LOG_COMPONENT, e);
        } finally {
            // Runs even after an exception, so the agent is always handed back for its next pass.
            super.serviceContext.getAgentThreadSystem().queueAgent(this);
        }
    }

    protected void processConsumer(ConsumersContext consumer) throws JMSException {
    	int len = 0;
        ConsumerView view = null;
        MessageRequest message = null;
        synchronized (this.run_lock){
            // The cast requires a TopicConsumerViewImpl; any other view type throws and run then
            // unregisters the consumer.
            view = (TopicConsumerViewImpl) consumer.getConsumerView();
            if(view == null || view.isClosed() || !consumer.getState()){
                this.startedConsumers.remove(consumer);
                return;
            }
            message = view.peek();
            if(message == null) {
                // An empty view just blocks the consumer; unlike queue browsers, no
                // end-of-enumeration message is sent.
                this.blockConsumer(consumer.getConsumerId(), false);
                return;
            }
            len = message.getLength();
            int comsumerLimitLocal = consumer.getFreeClientLimit();
            // Example: a 2000-byte message against a free limit of 1500 sends a notice with
            // JMS_SAP_NextSize 2000 and stops delivery, leaving the message unread in the view.
            if (len > comsumerLimitLocal){
                message = (MessageRequest) super.packetFactory.createMessageRequest((int)consumer.getConsumerId(), PacketTypes.GENERIC_MESSAGE, 1024);
                        message.setSessionID(consumer.getSessionContext());
				message.setConsumerID(consumer.getConsumerId());
			    HashMapObjectObject prop = new HashMapObjectObject();
			    prop.put("JMS_SAP_EndMessage", new Boolean(true));
			    prop.put("JMS_SAP_NextSize", new Integer(len));
				message.setMessageProperties(prop);
				comsumerLimitLocal = 0;
				this.stopConsumerDelivery(consumer);
				super.serviceContext.getDestinationContainer().getOutboundBus().enqueue(message);
			}else{
				// The redelivered flag is read from the stored item before any cloning and set on
				// the outgoing copy below, so each subscriber receives it.
				boolean redelivered = ((MessageItem)message).getRedeliveredFlag();
				/*
				 * If the pools are used then
				 * copy message request for each consumer
				 */
				if(JMSServerFrame.POOL_USED){
					message = (MessageRequest)message.clone();
				}
			    message.setJMSRedelivered(redelivered);
				message.setSessionID(consumer.getSessionContext());
				message.setConsumerID(consumer.getConsumerId());
				super.serviceContext.getDestinationContainer().getOutboundBus().enqueue(message);
				view.moveForward();
				// The free limit shrinks by the delivered length, so later messages are checked
				// against what remains.
				consumer.setFreeClientLimit(
						consumer.getFreeClientLimit() - len);
				if(super.logService.isLoggedInTrace(LogService.DEBUG)) {
                    long pCounter = ((MessageItem)message).getPCounter();
                    super.logService.debug(
						LOG_COMPONENT, 
						"dstid={0} consumer={1} Message {2} delivered",
                        new Object[] {new Integer(this.m_destination_id), new Long(consumer.getConsumerId()), new Long(pCounter)});
                }
			}
        }
    }
}
