/*
 * Forward iteration over message IDs as longs, with reset and close.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import javax.jms.JMSException;

public interface MessageIDForwardIterator {

  boolean hasNextID();
  
  long nextID() throws JMSException;
  
  void resetIDs();
  
  void closeIDs() throws JMSException;
}
