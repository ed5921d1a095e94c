package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

/**
 * Callback interface for handling the arrival of new messages(in the repository) or in the working list. 
 */
public interface WorkListCallback
{
  
  /**
   * The boolean result reports the outcome for each message to the caller filling the list.
   */
  boolean addMessage(MessageItem messageItem);
 
  void noMoreMessages();
  
  void newMessagesNotification();
  
}
