/*
 * Contract for a selector-bound buffer of messages that consumer views read from. Views attach and
 * detach, the head item is read, unlocked or removed, and new messages arrive by insertion or
 * through the callback methods. It also exposes a forward queue cursor, an update flag, element
 * enumerations (optionally per priority) and a buffer size limit.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.base.LinearItem;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;

import java.util.Enumeration;

import javax.jms.JMSException;

public interface WorkList extends WorkListCallback,LinearItem {
  
  String getSelectorString();
  
  MessageSelector getMessageSelector();
  
  int getSize();
  
  public void addConsumerView(ConsumerViewImpl consumerViewImpl);
  
  void removeConsumerView(ConsumerViewImpl consumerViewImpl) throws JMSException;
  
  MessageItem getNextItem() throws JMSException;
  
  void removeFirstItem() throws JMSException;
  
  void unlockFirstItem();
  
  void insertMessage(MessageItem messageItem);
  
  ForwardQueueCursor getQueueCursor();
  
  boolean isUpdated();
  
  Enumeration elements();
  
  Enumeration elements(int priority);
  
  int getBufferSizeLimit();
  
  void setBufferSizeLimit(int bufferSizeLimit);
}
