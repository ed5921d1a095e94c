/*
 * Adds backward stepping and a reset to the end on top of forward message iteration.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

import javax.jms.JMSException;

public interface MessagesBidirectionalIterator extends MessagesForwardIterator {

  boolean hasPrev();

  MessageItem prev() throws JMSException;
  
  void resetToEnd();
}
