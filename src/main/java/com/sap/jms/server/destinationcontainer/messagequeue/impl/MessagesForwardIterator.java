package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

import javax.jms.JMSException;

/**
  * MessagesForwardIterator provides access to message items of the 
  * repository.
  * 
  */
public interface MessagesForwardIterator {
  
  /**
   * Forward-only access. close throws JMSException just as reset and next may.
   */
  boolean hasNext();

  MessageItem next() throws JMSException;

  void reset() throws JMSException;
  
  void close() throws JMSException;
}
