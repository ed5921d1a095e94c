package com.sap.jms.server.destinationcontainer.messagequeue;

import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp.QueuingEnginePTPImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub.QueuingEnginePubSubImpl;

import javax.jms.JMSException;

/**
 * Creates the message queues of destinations.
 *
 */
public class MessageQueueFactory {


  //  -----------------------------------------------------------------------------------
  //  MEMBERS
  //  -----------------------------------------------------------------------------------
  ServiceContext serviceContext             = null;


  //  -----------------------------------------------------------------------------------
  //  CONSTRUCTOR
  //  -----------------------------------------------------------------------------------

  /**
   * Constructor
   * @param service_context is the service context passed to the created queues.
   */
  public MessageQueueFactory (ServiceContext service_context) {
    // The same service context is passed to every queuing engine this factory creates.
    serviceContext = service_context;
  }

  //  -----------------------------------------------------------------------------------
  //  FACTORY
  //  -----------------------------------------------------------------------------------

  
  /**
   * Creates a new instance of a queuing engine
   * depending on the destination type: a publish/subscribe engine
   * for topics, a point-to-point engine otherwise.
   *
   * If the destination was not initialized yet, it is marked as initialized.
   *
   * @param destinationContext is the context of the destination the queue is created for.
   */
  public  MessageQueue createMessageQueueInstance (DestinationContext destinationContext) throws JMSException {
    
    // The flag is read before the engine is built, so the point-to-point engine sees the state as
    // it was before this call, even though it is set to initialized just below.
    boolean isDestinationInitialized = destinationContext.isInitialized();
    
    MessageQueue messageQueue = null;
    // Topics get the publish/subscribe engine, which does not receive the initialized flag.
    if(destinationContext.isTopic()) 
      messageQueue = new QueuingEnginePubSubImpl(serviceContext, destinationContext);        
    else
      messageQueue = new QueuingEnginePTPImpl(serviceContext, destinationContext, isDestinationInitialized);

 
    // The flag is persisted only on the first creation; because this runs after construction, a
    // constructor that throws leaves the destination uninitialized.
    if(!isDestinationInitialized){
      DestinationMBean destinationInfo = serviceContext.getConfigurationService().getDestinationInfo(destinationContext.getName());
      destinationInfo.setInitialized(true);
      destinationInfo.applyChanges();
    }
    
    return (messageQueue);
  }

  
  /**
   * Destroys an instance of a queuing engine.
   *
   * @param messageQueue is the message queue to close.
   */
  public  void destroyMessageQueueInstance ( MessageQueue messageQueue) throws JMSException {
    // Destroying only closes the queue.
    messageQueue.close();
  }

}
