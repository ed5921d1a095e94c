package com.sap.jms.server.destinationcontainer.messagequeue;

import com.sap.engine.lib.util.base.LinearItem;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;

import javax.jms.JMSException;

/**
 * Represents a message unit in a message queue.
 */

public interface MessageItem extends MessageHandle, LinearItem, Comparable {

  /**
   * Returns the JMS priority of the message.
   */
  public int getPriority();
 
  /**
   * Paired with setPCounter; the value is a long and no range is checked at this level.
   */
  public long getPCounter();
  
  public void setPCounter(long counter);
  
  /**
   * Replaces the header bytes; getHeaderSize and isBigHeader describe the header as stored on the
   * item.
   */
  public void setHeader(byte[] header);
  
  // -----------------------------------------------------------------------------------
  // DB Operations
  // -----------------------------------------------------------------------------------

  /**
   * Returns the message content.
   *
   * @return messageContent
   */
  public byte[] getMessageBytes() throws JMSException;
  
  /**
   * Sets the message content.
   *
   * @param payload is the source array.
   * @param offset is the starting point in the payload.
   * @param length is the number of bytes to use.
   */
  public void setMessageBytes(byte[] payload, int offset, int length);
  
  /**
   * Indicates whether the message is big or not.
   *
   * @return <code>true</code> if the message is big, <code>false</code> otherwise.
   */
  public boolean isBig();
  
  /**
   * Sets the big message flag.
   *
   * @param is_big <code>true</code> if the message will be a big one, <code>false</code> otherwise
   */
  public void setBig (boolean is_big);

  /**
   * Informs whether this message item has its payload loaded or not.
   *
   * @return <code>true</code> if this message item has a loaded payload.
   */
  public boolean isLoaded();

  /**
   * Indicates whether the message is stored in the DB.
   *
   * @return <code>true</code> if the message is stored in the DB.
   */
  public boolean isStoredInDB();

  /**
   * Sets the stored-in-DB flag.
   *
   * @param isStoredInDB <code>true</code> to mark the message as stored in the DB.
   */
  public void setStoredInDB (boolean isStoredInDB);
  
  // -----------------------------------------------------------------------------------
  // Java properties to internal operations
  // -----------------------------------------------------------------------------------
  
  /**
   * Indicates whether the message is persistent or not.
   *
   * @return <code>true</code> if the message is persistent.
   *        <code>false</code> otherwise
   */
  public boolean isPersistent();
  
  /**
   * Returns the message expiration.
   *
   * @return the expiration value of the message.
   */
  public long getExpiration() throws BufferUnderflowException;
  
  /**
   * Retrieves the processed counter.
   *
   * @return the processed counter value.
   */
  public int getProcessedCount();

  /**
   * Increments the <i>processed_count</i> counter.
   */
  public void incrementProcessedCount();

  /**
   * Decrements the <i>processed_count</i> counter.
   */
  public void decrementProcessedCount();

  /**
   * Returns the current message size.
   *
   * @return the message size.
   */
  public int getSize();

  /**
   * Returns the header size.
   *
   * @return the size of the message header.
   */
  public int getHeaderSize();

  /**
   * Determines whether the header is big or not.
   *
   * @return <code>true</code>, if the header is big.
   * @return <code>false</code>, otherwise.
   */
  public boolean isBigHeader();

  /**
   * Sets the big header flag.
   *
   * @param flag is the new big header flag value.
   */
  public void setIsBigHeader (boolean flag);

  /**
   * Returns the number of acknowledgments already received for this message.
   *
   * @return the acknowledge count.
   */
  public int getAcknowledgeCount();

  /**
   * Increments the acknowledge count.
   */
  public void incrementAcknowledgeCount();

  /**
   * Increments the reference count.
   */
  public void incrementReferenceCount();

  /**
   * Decrements the reference count.
   *
   * @return the reference count.
   */
  public int decrementReferenceCount();

  /**
   * Returns the reference count.
   *
   * @return the reference count.
   */
  public int getReferenceCount();

  /**
   * Sets the JMSRedelivered flag.
   *
   * @param flag is the new redelivered flag value.
   */
  public void setRedeliveredFlag (boolean flag);

  /**
   * Gets the JMSRedelivered flag.
   *
   * @return the redelivered flag.
   */
  public boolean getRedeliveredFlag();

  /**
   * Sets the undeliverable flag.
   *
   * @param flag is the new undeliverable flag value.
   */
  public void setUndeliverable(boolean flag);

  /**
   * Returns the undeliverable flag.
   *
   * @return <code>true</code> - if the message is not deliverable.
   * @return <code>false</code> - if the message is deliverable.
   */
  public boolean isUndeliverable();

  /**
   * Releases the payload to free memory.
   */
  public void clearPayload();

  /**
   * Only a setter is declared here; the value is written into the item and not read back through
   * this interface.
   */
  public void setMasterQueueTimestamp(long timestamp);

  /**
   * Determines whether a message has expired or not.
   *
   * @return <code>true</code>  - if the message has expired.
   * @return <code>false</code> - if the message has not expired yet.
   */
  public boolean hasExpired() throws JMSException;

  /**
   * Returns the delivery count, i.e. how many times a message has already been delivered.
   *
   * @return the delivery count.
   */
  public int getDeliveryCount();

  /**
   * Increments the delivery count of a message.
   */
  public void incrementDeliveryCount();

}
