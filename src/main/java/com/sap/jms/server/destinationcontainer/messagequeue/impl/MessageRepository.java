package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;

import javax.jms.JMSException;

/**
 * The MessageRepository is a container for all messages handled
 * by the JMS Server to a specific destination.
 *
 */
public interface MessageRepository {
  
  /**
   * Enqueue and store message to the repository.
   */
  void addMessage(MessageItem message) throws JMSException;
  
  
  /**
   * Both this and QueuingEngine take a bidirectional iterator over repository messages.
   */
  void processUnacknowledgedMessages(MessagesBidirectionalIterator iterator) throws JMSException;
  
  
  /**
   * Messages are handed over through the callback. WorkList extends WorkListCallback, so a work
   * list fits here.
   */
  void fillUpStandardWorklist(WorkListCallback callback, int maxSize) throws JMSException;
  
  /**
   * Unlike the standard fill-up, this takes a cursor, a fromCursor flag and a selector.
   */
  void fillUpSelectorWorklist(WorkListCallback workListCallback, 
                              ForwardQueueCursor workListCursor, 
                              boolean fromCursor,
                              int fetchSize,
                              MessageSelector worklistSelector,
                              int maxProcessCount) throws JMSException;
  
  
  /**
   * Lookups for a message in the current repositories and returns that(if found) or <tt>null</tt>.
   * @param messageHandle
   * @return the found <code>MessageItem</code> or <tt>null</tt>
   */
  MessageItem getMessage(MessageHandle messageHandle);
  
  MessageItem getMessage(long messageNumber) throws JMSException;
  
  
  void readBigHeaderBytes(MessageHandle messageHandle) throws JMSException;
  
  
  void loadPayload(MessageItem originalItem) throws JMSException;
  
  /**
   * Returns the next item in the repository of the current message, or <code>null</code>.  
   */
  MessageItem getNextItem(MessageItem messageItem);
  
  
  MessageItem getLastItemForStandardWorkList();
  
  
  /**
   * This pair of overloads takes handles, and a second pair takes message items.
   */
  void incrementReferenceCounter(MessageHandle messageHandle);

  void decrementReferenceCounter(MessageHandle messageHandle);
  
  
  void setMessageInProcess(MessageHandle messageHandle);
  
  MessageItem getFirstFromMasterQueue();
  
  int getSizeLimit();
  
  void setSizeLimit(int newSizeLimit) throws JMSException;
  
  int getCountLimit();
  
  void setCountLimit(int newCountLimit) throws JMSException;
  
  
  int size();
  
  void clearSpace(int forSize) throws JMSException;
  
  void incrementReferenceCounter(MessageItem messageItem);
    
  void decrementReferenceCounter(MessageItem messageItem);
  
  void setMessageAcknowledged(MessageItem messageItem) throws JMSException;
  
  void setMessagesAcknowledged(MessageItem[] messageItems) throws JMSException;
  
  void setMessageCommited(MessageItem messageItem) throws JMSException;
  
  /**
   * Reports through its result whether the message was removed.
   */
  boolean checkAndRemoveMessage(MessageItem messageItem);
  
  int getCount();
  
  /**
   * Returns the cursor type also used by work lists and the selector fill-up.
   */
  ForwardQueueCursor getReceivedCursor();
  
  int getDestinationID();
  
  void notifyOfSubscribe();
  
  void notifyOfUnsubscribe() throws JMSException;

  /**
   * Stores the message. The message must be in process at the time this metod is called.  
   * @param messageItem - the message which is about to be sent.
   * @throws JMSException
   */
  void checkAndStoreMessage(MessageItem messageItem) throws JMSException;
  
  /**
   * Fetch sizes have plain getters and setters. These setters, unlike the limit setters, throw no
   * JMSException.
   */
  int getMaxFetchSize();
  
  void setMaxFetchSize(int newSize);
  
  int getFetchSizeOnStartup();
  
  void setFetchSizeOnStartup(int newSize);
}
