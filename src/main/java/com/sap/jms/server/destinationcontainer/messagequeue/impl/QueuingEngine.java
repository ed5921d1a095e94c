/*
 * Contract for a queue engine behind one destination. It registers consumer views, work lists and
 * browser views and exposes them through iterators, owns the message repository, and records
 * acknowledgements and commits. Iterator-driven calls let the engine refresh work lists and
 * process unacknowledged messages from a two-way repository iterator.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.server.destinationcontainer.messagequeue.BrowserView;
import com.sap.jms.server.destinationcontainer.messagequeue.ConsumerView;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageQueue;

import javax.jms.JMSException;

public interface QueuingEngine extends MessageQueue
{
  
  /**
   * Number of message priorities, 0 to 9; it sizes the per-priority cursor arrays and bounds the
   * pCounter encoding.
   */
  public static final int PRIORITIES_COUNT = 10;
  
  RootIterator getConsumerViewIterator();

  void addConsumerView(ConsumerView consumerView);
  
  void removeConsumerView(ConsumerView consumerView);
  
  RootIterator getWorkListIterator();
  
  void addWorkList(WorkList workList);
  
  void removeWorkList(WorkList workList);
  
  RootIterator getBrowserViewIterator();
  
  void addBrowserView(BrowserView browserView);
  
  void removeBrowserView(BrowserView browserView);
  
  MessageRepository getRepository();
  
  void setMessageAcknowledged(MessageItem messageItem) throws JMSException ;
  
  void setMessagesAcknowledged(MessageItem[] messageItem) throws JMSException;
  
  void setMessageCommited(MessageItem messageItem) throws JMSException;
 
  void updateWorkLists(MessagesBidirectionalIterator iterator, boolean allWorkLists) throws JMSException;
 
  void processUnacknowledgedMessages(MessagesBidirectionalIterator repositoryIterator) throws JMSException;
  
  /**
   * 
   * @return whether setting {@link QueuingEngineCommonImpl#isJMSXDeliveryCountEnabled}.
   * @throws JMSException there is an exception during the reterieval of the attribute. 
   */
  boolean isJMSXDeliveryCountEnabled() throws JMSException;
}
