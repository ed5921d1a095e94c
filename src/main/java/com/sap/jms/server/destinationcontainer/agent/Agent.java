/*
 * Abstract per-destination delivery agent that keeps the registered consumer contexts by id, the
 * subset currently started for delivery, and the durable subscriber contexts kept after close;
 * subclasses supply run and processConsumer. Each registered consumer adds to a reference count,
 * and when the count falls to zero scheduleSaveAndClose either unloads and closes at once
 * (keepAliveTime 0) or arms a timeout that does so later, which a new reference cancels. Consumer
 * view work and changes to startedConsumers are serialized on run_lock, while the reference count
 * and close scheduling use the agent's own monitor. The agent listens to the instance and
 * destination MBeans from construction until close.
 */
package com.sap.jms.server.destinationcontainer.agent;

import com.sap.engine.lib.util.ConcurrentArrayObject;
import com.sap.engine.lib.util.ConcurrentHashMapIntObject;
import com.sap.engine.lib.util.ConcurrentHashMapLongObject;
import com.sap.engine.services.timeout.TimeoutListener;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ConsumersContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.context.impl.ConsumerContextImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.ClientView;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueue;
import com.sap.jms.server.destinationcontainer.messagequeue.QueueNotEmptyStateListener;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

public abstract class Agent  implements Runnable, NotificationListener, TimeoutListener  {

  private static final String LOG_COMPONENT = "server.destinationcontainer.agent.Agent";

  /**
   * Only read and written through getStateAgent and setStateAgent; isRunning does not look at it.
   */
  boolean isRun = false;
  /** pointer to message queue for this destination */
  MessageQueue messageQueue = null;
  /**
   * Holds the consumers that are currently started for delivery
   */
  protected ConcurrentArrayObject startedConsumers = null;
  /**
   * Keyed by consumer id, whose upper 32 bits hold the cluster node id; entries are added by
   * registerConsumerContext and removed by unregisterConsumerContext.
   */
  protected ConcurrentHashMapLongObject  consumers = null;
  // hold reference to consumer contextes of durable subscribers which are delayed for deletion

  protected ConcurrentHashMapIntObject delayedConsumers = null;

  protected ConcurrentHashMapLongObject waitForRequest = null;

  /** service context */
  public ServiceContext serviceContext = null;

  /** ref on destination context */
  protected DestinationContext destinationContext = null;

  protected LogService logService = null;

  protected TimeoutManager timeoutService = null;

  protected boolean temporaryDestination = false;

  /**
   * One reference per registered consumer context plus any external increments; never drops below
   * zero.
   */
  private int m_reference_count = 0;

  public int m_destination_id = 0;

  /**
   * Guards consumer view calls and the membership of startedConsumers; handed out through
   * getSyncLock so other code can hold the same lock.
   */
  protected Object run_lock = new Object();

  protected PacketFactory packetFactory = null;

  /**
   * True while this agent is registered with the timeout service for a delayed close.
   */
  protected boolean isScheduledForClose = false;

  /**
   * Seconds to wait before closing an unreferenced agent; 0 closes at once, and a negative value
   * neither schedules nor closes.
   */
  protected int keepAliveTime = 0;

  private String destinationName = null;

  /**
   * constructor, assign a destination id, and serviceContext
   *
   * @param serviceContext
   */
  protected Agent(DestinationContext destination_context, ServiceContext serviceContext, MessageQueue messageQueue) throws JMSException {

    // initialize pointers
    this.m_destination_id = destination_context.getID();
    this.destinationName = destination_context.getName();
    this.messageQueue = messageQueue;
    this.serviceContext = serviceContext;
    this.destinationContext = destination_context;
    this.packetFactory = serviceContext.getPacketFactory();
    this.logService = serviceContext.getLogService();
    this.timeoutService = serviceContext.getTimeoutService();
    this.startedConsumers = new ConcurrentArrayObject();
    this.consumers = new ConcurrentHashMapLongObject();
    this.waitForRequest = new ConcurrentHashMapLongObject();
    this.delayedConsumers = new ConcurrentHashMapIntObject();

    // Must follow the assignment of destinationContext, which initFromConfig reads; a subclass
    // override runs here before the subclass constructor body.
    initFromConfig();

    JMSServerInstanceMBean info = serviceContext.getConfigurationService().getInstanceInfo();
    info.addNotificationListener(this, null, null);

    DestinationMBean destinationMBean = destination_context.getDestinationMBean();
    destinationMBean.addNotificationListener(this, null, null);
    // Used by close to skip logging a missing destination listener for temporary destinations.
    temporaryDestination = destinationMBean.isTemporary();
  }


  /**
   * Acknowledge messages for given consumer, unless its consumer view is closed.
   */
  public void acknowledge(long consumerID, int count) throws JMSException {

    // The lookup happens outside run_lock, and an unknown consumer id is silently ignored.
    ConsumersContext consumer = (ConsumersContext)consumers.get(consumerID);
    if (consumer != null) {

      synchronized (run_lock) {
        ConsumerView view = (ConsumerView) consumer.getConsumerView();

        if(!view.isClosed()) {
          if(logService.isLoggedInTrace(LogService.DEBUG)) {
            logService.debug(LOG_COMPONENT,
              "dstid={0} consumer={1} Acknowledging {2} messages",
              new Object[] {(new Integer(m_destination_id)), (new Long(consumerID)), new Integer(count)});
          }
          view.acknowledge(count);
        }
        else {
          if(logService.isLoggedInTrace(LogService.DEBUG)) {
            logService.debug(LOG_COMPONENT,
              "dstid={0} consumer={1} Consumer view closed, acknowledge ignored",
              new Object[] {(new Integer(m_destination_id)), (new Long(consumerID))});
          }
        }
      }
    }
  }


  public synchronized void incrementReferenceCount()
  {
    // A pending timed close is cancelled before the count rises, so a new reference keeps an agent
    // alive that was waiting to close.
    if(isScheduledForClose) {
      revertSaveAndClose();
    }
    m_reference_count++;
  }


  public final synchronized void decrementReferenceCount() throws JMSException {

    m_reference_count--;
    // Extra decrements clamp at zero; a decrement at zero still reaches scheduleSaveAndClose,
    // which does nothing if a close is already pending.
    if(m_reference_count < 0) {
      m_reference_count = 0;
    }
    if(m_reference_count == 0) {
      scheduleSaveAndClose();
    }
  }

  /**
   * Close agent; close the message queue and remove the notification listeners
   */
  public void close() throws JMSException {

    // A null queue marks a closed agent, so repeated calls from timeout, finalize or
    // onDeleteDestination return here.
    if ( messageQueue == null ) {
      return;
    }

    // stop agent
    serviceContext.getAgentThreadSystem().stopAgent(this);
    // unregister this agent
    serviceContext.getAgentRegistryService().unregisterAgent(m_destination_id);

    messageQueue.close();
    messageQueue = null;

    try {
      JMSServerInstanceMBean info = serviceContext.getConfigurationService().getInstanceInfo();
      info.removeNotificationListener(this);
    } catch (ListenerNotFoundException e) {
      logService.exception(LOG_COMPONENT +".close()", e);
    }

    try {
    DestinationMBean destinationMBean = this.destinationContext.getDestinationMBean();
    if(destinationMBean != null) {
    	destinationMBean.removeNotificationListener(this);
    }
    } catch (ListenerNotFoundException e) {
      // A temporary destination may already have dropped its listener, so the miss is only logged
      // for non-temporary ones.
      if(!temporaryDestination)
        logService.exception(LOG_COMPONENT+".close()", e);
    }

    // Cancels a pending delayed close so timeout is not delivered to an agent that is already
    // closed.
    if(isScheduledForClose) {
      timeoutService.unregisterTimeoutListener(this);
      isScheduledForClose = false;
    }

    logService.path(LOG_COMPONENT +".close()", "Close agent with destination Id :" + m_destination_id );
  }


   /**
    * The queue is unloaded before close(), because close() sets messageQueue to null. On a closed
    * agent, as after a destination delete, it does nothing, like close().
    */
   public void saveAndClose() throws JMSException {
    // Unloading must come first because close nulls messageQueue.
    if ( messageQueue == null ) {
      return;
    }
    messageQueue.unload();
    close();
  }

  public void scheduleSaveAndClose() throws JMSException {
    // With keepAliveTime 30 the listener is registered for 30 * 1000 = 30000 ms; a second call
    // while scheduled changes nothing.
    if(!isScheduledForClose && (keepAliveTime > 0)) {
      timeoutService.registerTimeoutListener(this, keepAliveTime * 1000, 0);
      isScheduledForClose = true;
    }
    else if(keepAliveTime == 0) {
      saveAndClose();
    }
  }


  public void revertSaveAndClose() {
    if(isScheduledForClose) {
      timeoutService.unregisterTimeoutListener(this);
      isScheduledForClose = false;
    }
  }

  /**
   * Process stored messages
   */
  public abstract void run();


  public boolean isRunning() {
    // True when at least one consumer is started for delivery, whatever isRun says.
    return startedConsumers.size() > 0;
  }

    public boolean getStateAgent(){
        return isRun;
    }
    /**
       sets the running state of this agent
    */
    public void setStateAgent(boolean isRun){
        this.isRun = isRun;
    }

  public MessageQueue getMessageQueue() throws JMSException {
    return messageQueue;
  }


  public void recover(long consumerID, int count) throws JMSException {

    // Same flow as acknowledge, but returns count messages to the view for redelivery.
    ConsumersContext consumer = (ConsumersContext)consumers.get(consumerID);
    if (consumer != null) {

      synchronized (run_lock) {
        ConsumerView view = (ConsumerView) consumer.getConsumerView();

        if(!view.isClosed()) {
          if(logService.isLoggedInTrace(LogService.DEBUG)) {
            logService.debug(LOG_COMPONENT,
              "dstid={0} consumer={1} Recovering {2} messages",
              new Object[] {(new Integer(m_destination_id)), (new Long(consumerID)), new Integer(count)});
          }
          view.recover(count);
        }
        else {
          if(logService.isLoggedInTrace(LogService.DEBUG)) {
            logService.debug(LOG_COMPONENT,
              "dstid={0} consumer={1} Consumer view closed, recover ignored",
              new Object[] {(new Integer(m_destination_id)), (new Long(consumerID))});
          }
        }
      }
    }
  }


  public void registerConsumerContext(ConsumersContext client) throws JMSException {

    long id = client.getConsumerId();
    if(consumers.get(id) != null) {
      // already registered; registering again would increment the reference count twice
      return;
    }
    // Incrementing before the put also cancels any pending delayed close.
    incrementReferenceCount();
    client.setAgent(this);
    consumers.put(id, client);
    if(logService.isLoggedInTrace(LogService.PATH)) {
      logService.path(LOG_COMPONENT,
        "dstid={0} consumer={1} ConsumerContext registered",
        new Object[] {(new Integer(m_destination_id)), (new Long(id))});
    }
  }


  public void unregisterDurableSubscriber(int subscriber_id) throws JMSException {
    synchronized (run_lock) {
      messageQueue.unregisterDurableSubscriber(subscriber_id);
    }
  }

  public ConsumersContext getConsumerContext(long consumerID) {
    return (ConsumersContext)consumers.get(consumerID);
  }

  public Object[] getConsumerContexts() {
    return consumers.getAllValues();
  }

  public void unregisterConsumerContext(long consumerID, int consumedMessages) throws JMSException {
    // Unlike acknowledge and recover, an unknown id is an error here.
    ConsumersContext context = (ConsumersContext)consumers.get(consumerID);
    if (context == null) {
      throw new JMSServerException(JMSExceptionEnum.CANNOT_CONSUMER_ID, new Object[]{new Long(consumerID)});
    }

    synchronized ( run_lock ) {
      ClientView view = context.getConsumerView();

      // in case of durable subscriber, keep the predecessor's context as delayed consumer
      if ( view != null ) {
        if (view.getType() == ClientView.VIEW_TYPE_DURABLE) {

          // A nonzero predecessor id keeps the predecessor's context under this subscriber id so
          // getDelayedConsumerView can still reach it; zero drops any kept context.
          long predecessorConsumerId = view.getPredecessorConsumerId();
          if (predecessorConsumerId != 0) {
            delayedConsumers.put(((ConsumerContextImpl) context).getSubscriberID(),
              consumers.get(predecessorConsumerId));
          } else {
            delayedConsumers.remove(((ConsumerContextImpl) context).getSubscriberID());
          }
        }

        // -1 means close without a consumed-message count, as unregisterConsumersFromClusterNode
        // passes.
        if (consumedMessages == -1) {
          view.closeView();
        } else {
          view.closeView(consumedMessages);
        }

        // Browser views have no state listener to remove.
        if (view.getType() != ClientView.VIEW_TYPE_BROWSER) {
          ((ConsumerView) view).unregisterStateListener();
        }
      }

      // Removed under run_lock so the delivery loop cannot pick this consumer after its view is
      // closed.
      startedConsumers.remove(context);
    }

    // Removal and decrement happen outside run_lock; when the last consumer leaves, the decrement
    // may close the agent.
    consumers.remove(consumerID);
    this.decrementReferenceCount();
    if(logService.isLoggedInTrace(LogService.PATH)) {
      logService.path(LOG_COMPONENT,
        "dstid={0} consumer={1} ConsumerContext unregistered",
        new Object[] {(new Integer(m_destination_id)), (new Long(consumerID))});
    }

  }

  public void unregisterConsumersFromClusterNode(int cluster_node_id) {

    long[] consumer_ids = consumers.getAllKeys();
    for(int i=0; i < consumer_ids.length; i++) {
      long consumer_id =  consumer_ids[i];
      // the upper 32 bits of the consumer id hold the cluster node id
      int consumer_node_id = (int)((consumer_id >> 32) & 0xFFFFFFFFL);
      if(consumer_node_id == cluster_node_id) {
        // A failure for one consumer is logged and the loop continues with the rest.
        try {
          unregisterConsumerContext(consumer_id, -1);
        } catch (JMSException e) {
          logService.exception(LOG_COMPONENT+".unregisterConsumersFromClusterNode()", e);
        }
      }
    }
  }

  public void unblockConsumer(long consumerId, boolean isStarting) throws JMSException {

    ConsumersContext consumerContext = (ConsumersContext) consumers.get(consumerId);
    if (consumerContext == null) {
      return;
    }

    synchronized (run_lock) {
      ClientView view = consumerContext.getConsumerView();

      if (view.isClosed()) return;

      // A blocked consumer stays blocked unless it is being started or its state is already true.
      if (consumerContext.isBlocked() && !isStarting && !consumerContext.getState()) {
        return;
      }

      // Unblocking stops listening for the queue becoming non-empty, marks the consumer started
      // and puts it back into startedConsumers.
      if (consumerContext.isBlocked()) {
        if (view.getType() != ClientView.VIEW_TYPE_BROWSER) {
          ((ConsumerView) view).unregisterStateListener();
        }

        consumerContext.setState(true);
        startedConsumers.add(consumerContext);
        consumerContext.setBlocked(false);

        logService.path(LOG_COMPONENT,
          "dstid={0} consumer={1} Consumer unblocked",
           new Object[] {(new Integer(m_destination_id)), (new Long(consumerId))});
      }
      // The state is set to true even when the consumer was not blocked.
      consumerContext.setState(true);
    }

    // The agent thread is started after run_lock is released so delivery resumes for the unblocked
    // consumer.
    serviceContext.getAgentThreadSystem().startAgent(this);
  }

  public void blockConsumer(long consumerId, boolean isStoping) throws JMSException {
    synchronized (run_lock) {

      ConsumersContext consumerContext = (ConsumersContext) consumers.get(consumerId);
      if (consumerContext == null) {
        return;
      }

      ClientView view = consumerContext.getConsumerView();
      // A closed or already blocked consumer is only removed from delivery, unless it is being
      // stopped, which still clears its state below.
      if (view.isClosed() || consumerContext.isBlocked()) {
        startedConsumers.remove(consumerContext);
        if (!isStoping) return;
      }


      if (!consumerContext.isBlocked()) {
        startedConsumers.remove(consumerContext);
        consumerContext.setBlocked(true);
        if (logService.isLoggedInTrace(LogService.DEBUG)) {
          logService.debug(LOG_COMPONENT,
            "dstid={0} consumer={1} Consumer blocked",
            new Object[]{new Integer(m_destination_id), new Long(consumerId)});
        }
      }

      // Stopping drops the listener and clears the state, so a later unblockConsumer with
      // isStarting false leaves it blocked.
      if (isStoping) {
        if (view.getType() != ClientView.VIEW_TYPE_BROWSER) {
          ((ConsumerView) view).unregisterStateListener();
        }
        consumerContext.setState(false);
      }else {
        // Otherwise the consumer context listens for the queue becoming non-empty, so it must
        // implement QueueNotEmptyStateListener.
        if (view.getType() != ClientView.VIEW_TYPE_BROWSER) {
          ((ConsumerView) view).registerStateListener((QueueNotEmptyStateListener)consumerContext);
        }
      }
    }
  }

  public ConsumerView getDelayedConsumerView(int subscriberID) throws JMSException {
    // Keyed by durable subscriber id; returns null when no closed context is kept for that
    // subscriber.
    ConsumerContextImpl context = (ConsumerContextImpl)delayedConsumers.get(subscriberID);
    if (context != null) {
      return (ConsumerView) context.getConsumerView();
    }else {
      return null;
    }

  }

  public void delayConsumerView(long consumer_id, int consumed_msgs) throws JMSException {

    // Assumes the consumer is registered; the lookup and view access happen before run_lock is
    // taken.
    ConsumerContextImpl consumerContext = (ConsumerContextImpl) consumers.get(consumer_id);
    ConsumerView view = (ConsumerView) consumerContext.getConsumerView();

    synchronized (run_lock) {

      view.delayClose(consumed_msgs);

      // Durable views are kept by subscriber id so a later subscriber can find them through
      // getDelayedConsumerView.
      if (view.getType() == ClientView.VIEW_TYPE_DURABLE) {
        delayedConsumers.put(consumerContext.getSubscriberID(), consumerContext);
      }
    }
  }


  /**
   * Closes this agent when it is garbage collected
   */
  public void finalize() {
    // Because close returns early on a closed agent, this only acts on agents that were never
    // closed.
    try {
      close();
    } catch (Exception ex) {
      logService.exception(LOG_COMPONENT +".finalize()", ex);
    }
  }

  public Object getSyncLock() {
    return run_lock;
  }

  /**
   * Does nothing here; subclasses may override it to react to MBean changes.
   */
  public void handleNotification(Notification notification, Object handback) {
  }

  /**
   * Removes the consumer from the started consumers
   * @param consumer
   */
  protected void stopConsumerDelivery(ConsumersContext consumer) throws JMSException {

    // The consumer keeps its state and is not blocked, so newConsumerLimit can put it back into
    // delivery.
    startedConsumers.remove(consumer);

    if(logService.isLoggedInTrace(LogService.DEBUG)) {
      logService.debug(LOG_COMPONENT,
        "dstid={0} consumer={1} Consumer reached client buffer limit",
         new Object[] {(new Integer(m_destination_id)), (new Long(consumer.getConsumerId()))});
    }
  }

  public void newConsumerLimit(long consumer_id, int client_limit) throws JMSException {

    synchronized(run_lock) {
      ConsumersContext consumer = (ConsumersContext)consumers.get(consumer_id);

      consumer.setFreeClientLimit(client_limit);
      // Re-added only when not already started, not blocked and in the started state, after which
      // the agent thread is started.
      if(!startedConsumers.contains(consumer) && !consumer.isBlocked() && consumer.getState()) {
        startedConsumers.add(consumer);
      }
    }

    if(logService.isLoggedInTrace(LogService.DEBUG)) {
      logService.debug(LOG_COMPONENT,
        "dstid={0} consumer={1} Client buffer limit set to {2}",
        new Object[]{(new Integer(m_destination_id)), (new Long(consumer_id)), new Integer(client_limit)});
    }
    serviceContext.getAgentThreadSystem().startAgent(this);
  }

  /**
   * Always returns true.
   */
  public boolean  check() {
    return true;
  }

  /**
   * Shares the agent monitor with incrementReferenceCount, so a new reference and the timed close
   * cannot interleave.
   */
  public synchronized void timeout() {
    if(isScheduledForClose) {
      try {
        // Closes only if no reference arrived while waiting.
        if(m_reference_count == 0) {
          saveAndClose();
        }
      }
      catch (JMSException ex) {
        logService.exception(LOG_COMPONENT+".timeout()", ex);
      }
      catch(RuntimeException e) {
        logService.exception(LOG_COMPONENT+".timeout()", e);
      }
      finally {
        // Runs even when closing fails, so the listener is always removed and the flag cleared.
        timeoutService.unregisterTimeoutListener(this);
        isScheduledForClose = false;
      }
    }
  }

  public void processConsumer(long consumerId) throws JMSException {

    ConsumersContext consumer = getConsumerContext(consumerId);
    // Only consumers currently started for delivery are handed to the subclass.
    if((consumer != null) && startedConsumers.contains(consumer)) {
      processConsumer(consumer);
    }
  }

  protected abstract void processConsumer(ConsumersContext consumer) throws JMSException;

  protected void initFromConfig() throws JMSException {

    keepAliveTime = this.destinationContext.getDestinationMBean().getAgentKeepAliveTime();
  }

  public synchronized int getReferenceCount() {
    return m_reference_count;
  }

  public String getDestinationName() {
    return destinationName;
  }

  public int getMasterQueueSize() {
    // Assumes the queue is a QueuingEngineCommonImpl and reports the size of its repository.
    return ((QueuingEngineCommonImpl) messageQueue).getRepository().size();
  }

  /**
   * Unlike saveAndClose this does not unload the queue: it stops the agent, cancels any pending
   * close, stops every consumer, closes its view, then closes the agent.
   */
  public void onDeleteDestination() {
    try {
      serviceContext.getAgentThreadSystem().stopAgent(this);
      timeoutService.unregisterTimeoutListener(this);
      isScheduledForClose = false;

      long[] consumer_ids = consumers.getAllKeys();
      for(int i=0; i < consumer_ids.length; i++) {
        long consumer_id =  consumer_ids[i];
        // Stopping removes the consumer from delivery and clears its state before its view is
        // closed.
        blockConsumer(consumer_id, true);
        ConsumersContext consumer_context = (ConsumersContext)consumers.get(consumer_id);
        if (consumer_context != null) {
          consumer_context.getConsumerView().closeView();
        }
      }

      close();
    } catch (JMSException e) {
      // A JMSException from any step is logged and ends the shutdown at that point.
      logService.exception(LOG_COMPONENT+".onDeleteDestination()", e);
    }
  }
}
