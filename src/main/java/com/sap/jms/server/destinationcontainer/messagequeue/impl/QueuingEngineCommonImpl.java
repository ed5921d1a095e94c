/*
 * Shared base for queue engines. It keeps the destination ID, services, a pool of message handles,
 * an enqueue monitor object and the JMSX delivery count flag, and forwards acknowledge and commit
 * calls to the repository. It also defines the pCounter encoding, which packs a priority and a
 * running counter into one long so that, for counters below MULTIPLIER, a higher priority yields a
 * smaller value. Consumer views are only counted here, while work lists, browser views, view
 * creation and enqueueing are left to subclasses.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.destinationcontainer.context.ServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;

import javax.jms.JMSException;

/**
 * 
 * This is the basic implementation for <code>QueuingEngine</code>.
 *
 */
public abstract class QueuingEngineCommonImpl implements QueuingEngine
{
  public static final int HIGEST_PRIORITY = 9;
  public static final int PRIORITY_SHIFT = 59;
  public static final long PRIORITY_MASK = 0x1F;
  public static final long COUNTER_MASK =  0x7FFFFFFFFFFFFFFL;
  protected PersistencyService m_persistency_service;
  protected LogService logService = null;
  protected PersistencyService.UIDGenerator m_uid_generator;
  
  /**
   * Not assigned in this class. The acknowledge and commit methods dereference it, so it must be
   * set before they are called.
   */
  protected MessageRepository repository = null;

  protected MessageHandlePool handlePool = null;

  protected int destinationID = 0;
  
  protected int consumerViewCount = 0;

  protected Object enqueueMonitor = null;

  protected boolean isJMSXDeliveryCountEnabled; 
  
  /**
   * Lowest pCounter for each priority, (9 - p) * MULTIPLIER; for example, priority 9 starts at 0
   * and priority 0 at 6300000000000000000.
   */
  public static final long[] INITIAL_PCOUNTERS;
  public static final long[] UPPER_LIMIT_PCOUNTERS;
  /**
   * Width of each priority's counter range. Ten ranges reach 7000000000000000000, which is below
   * Long.MAX_VALUE, so the encoding does not overflow for counters under this value.
   */
  public static final long MULTIPLIER = 700000000000000000L;
  
  static{
    INITIAL_PCOUNTERS = new long[PRIORITIES_COUNT];
    for(int i = PRIORITIES_COUNT-1; i >= 0;i--){
      INITIAL_PCOUNTERS[i] = QueuingEngineCommonImpl.getPCounter(i,0L); 
    }
    
    // every pCounter has to be in [INITIAL_PCOUNTER;previous_INITIAL_PCOUNTER)
    UPPER_LIMIT_PCOUNTERS = new long[PRIORITIES_COUNT];
    // Each priority's exclusive upper bound is the initial pCounter of priority i - 1; for
    // example, priority 9 is bounded by 700000000000000000.
    for(int i = PRIORITIES_COUNT-1; i > 0; i--) {
      UPPER_LIMIT_PCOUNTERS[i] = INITIAL_PCOUNTERS[i-1];
    }
    // Priority 0 has no lower index, so its bound is computed as priority -1, giving 10 *
    // MULTIPLIER.
    UPPER_LIMIT_PCOUNTERS[0] = QueuingEngineCommonImpl.getPCounter(-1,0L);
  }
  
  /**
   * 
   * @param serviceContext the shared services
   * @param destinationContext
   * @throws JMSException
   */
  public QueuingEngineCommonImpl(ServiceContext serviceContext, DestinationContext destinationContext) throws JMSException
  {
    this.destinationID = destinationContext.getID();
    this.m_persistency_service = serviceContext.getPersistencyService();
    this.logService = serviceContext.getLogService();
    
    this.handlePool = new MessageHandlePool();
    
    this.enqueueMonitor = new Object();
    
    // Read once here; isJMSXDeliveryCountEnabled reports this copy.
    this.isJMSXDeliveryCountEnabled = destinationContext.getDestinationMBean().isJMSXDeliveryCountEnabled();
    
    
  }
  
  public int getDestinationID()
  {
    return destinationID;
  }

  public abstract void updateStandardWorkList(MessageItem messageItem);
  
  public void setMessageAcknowledged(MessageItem messageItem) throws JMSException {
    repository.setMessageAcknowledged(messageItem);
  }

  public void setMessagesAcknowledged(MessageItem[] messageItems) throws JMSException {
    repository.setMessagesAcknowledged(messageItems);
  }

  public void setMessageCommited(MessageItem messageItem) throws JMSException {
    repository.setMessageCommited(messageItem);
  }
  
  /**
   * Returns null, because views are not stored here, only counted by the two methods below.
   */
  public RootIterator getConsumerViewIterator() {
    return null;
  }

  public void addConsumerView(ConsumerView consumerView) {
    consumerViewCount++;
  }

  public void removeConsumerView(ConsumerView consumerView) {
    consumerViewCount--;
  }

  public MessageRepository getRepository() {
    return repository; 
  }
  
  public LogService getLogService(){
    return logService;
  }
  
  public PersistencyService getPersistencyService(){
    return m_persistency_service;
  }
  
  public boolean isJMSXDeliveryCountEnabled() throws JMSException
  {
    return isJMSXDeliveryCountEnabled;    
  }
    
  /**
   * Expects a priority from 0 to 9 and a counter below MULTIPLIER. For example, priority 4 and
   * counter 25 give 5 * 700000000000000000 + 25 = 3500000000000000025.
   */
  public static long getPCounter(int priority, long counter) {
    return (PRIORITIES_COUNT-1-priority)*MULTIPLIER + counter;
  }

  /**
   * Recovers the counter part of getPCounter: 3500000000000000025 % MULTIPLIER gives 25.
   */
  public static long getCounter(long pCounter) {
    return pCounter % MULTIPLIER;
  }
  
  /**
   * Recovers the priority from the range index: 3500000000000000025 / MULTIPLIER is 5, and 9 - 5
   * gives 4.
   */
  public static byte getPriority(long pCounter) {
    return (byte)(PRIORITIES_COUNT-1-pCounter/MULTIPLIER);
  }

  public static String messageToString(MessageRequest message) {
    
    // Null-safe, so a null message prints as the text null.
    if (message == null) {
      return "null";
    }
    
    return message.toStringForTrace();
  }
  
  public abstract void processUnacknowledgedMessages(MessagesBidirectionalIterator repositoryIterator) throws JMSException;
  
  public abstract void updateWorkLists(MessagesBidirectionalIterator messagesIterator, boolean allWorkLists) throws JMSException;
  
  public abstract void removeBrowserView(BrowserView browserView);
  
  public abstract void addBrowserView(BrowserView browserView);
  
  public abstract RootIterator getBrowserViewIterator();
  
  public abstract void removeWorkList(WorkList workList);
        
  public abstract void addWorkList(WorkList workList);
  
  public abstract RootIterator getWorkListIterator();
  
  public abstract void unload() throws JMSException;
  
  public abstract void close() throws JMSException;
  
  public abstract void unregisterDurableSubscriber(int subscriberId) throws JMSException;
  
  public abstract ConsumerView createDurableSubscriberView(int subscriberId, String messageSelector, boolean noLocal, long consumerId, ConsumerView predecessorView)
      throws JMSException;
  
  public abstract ConsumerView createDurableSubscriberView(int subscriberId, String messageSelector, boolean noLocal, long consumerId)
      throws JMSException;
  
  public abstract BrowserView createBrowserView(String selectorSource, long consumerId) throws JMSException;
  
  public abstract ConsumerView createConsumerView(String selectorSource, boolean noLocal, long connectionId, long consumerId) throws JMSException;
  
  public abstract ConsumerView createConsumerView(String selectorSource, long consumerId) throws JMSException;
  
  public abstract void enqueue(MessageItem messageItem) throws JMSException;
}
