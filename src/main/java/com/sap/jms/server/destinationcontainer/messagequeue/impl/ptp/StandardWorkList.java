package com.sap.jms.server.destinationcontainer.messagequeue.impl.ptp;

import com.sap.engine.lib.util.base.BaseDoublyLinkedList;
import com.sap.engine.lib.util.base.LinearItemAdapter;
import com.sap.engine.lib.util.concurrent.Sync;
import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.ForwardQueueCursor;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandle;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.WorkList;
import com.sap.jms.server.destinationcontainer.messagequeue.selector.MessageSelector;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.message.MessageRequest;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 * PTP Worklist that represents messages in the master queue of the QE repository.
 * The view on the repository is the a selector == null condition. This worklist
 * contains all PTP messages which are dispatchable or re-deliverable to a
 * consumer.
 */
public class StandardWorkList extends LinearItemAdapter implements WorkList {

  protected BaseDoublyLinkedList consumerViews = null;
  protected MessageRepository repository = null;
  protected Sync repositoryReadSync = null;
  protected Sync repositoryWriteSync = null;
  /**
   * While non-null, firstHandle holds one repository reference.
   */
  private MessageHandle firstHandle = null;
  private boolean hasCurrentHandle = false;
  private int fetchSize = DEFAULT_FETCH_SIZE;
  private int sizeLimit = DEFAULT_SIZE_LIMIT;
  private int sizeInBytes = 0;

  //1024
  public static final int DEFAULT_FETCH_SIZE = 1 << 10;
  //256Ki
  public static final int DEFAULT_SIZE_LIMIT = 256 << 10; 

  /**
   * Create the first handle that is initially null.
   */
  public StandardWorkList(QueuingEngine queuingEngine) {
    this.repository = queuingEngine.getRepository();
    // The repository must be a MessageRepositoryImpl, or this cast throws ClassCastException.
    this.repositoryWriteSync = ((MessageRepositoryImpl) this.repository).getWriteLock();
    consumerViews = new BaseDoublyLinkedList();
    initFirstHandle();
  }

  /**
   * Initializes the first handle.
   */
  private void initFirstHandle() {
    // The old reference is released before the cursor restarts at the head of the master queue.
    // For an empty master queue, no reference is taken and the list reports empty.
    if (firstHandle != null) {
      repository.decrementReferenceCounter(firstHandle);
    }
    firstHandle = repository.getFirstFromMasterQueue();
    this.hasCurrentHandle = (firstHandle != null);
    if (hasCurrentHandle) {
      repository.incrementReferenceCounter(firstHandle);
    }
  }

  /**
   * The selector for the standard work list is null.
   */
  public String getSelectorString() {
    return null;
  }

  /**
   * The selector for the standard work list is null.
   */
  public MessageSelector getMessageSelector() {
    return null;
  }

  /**
   * Gets the buffer size of the work list.
   * 
   * @return the buffer size in bytes.
   */
  public int getSize() {
    return this.sizeInBytes; 
  }

  /**
   * Adds a consumer view to the work list.
   * 
   * @param consumerView The consumer view to be added.
   */
  public void addConsumerView(ConsumerViewImpl consumerView) {
    consumerViews.addLastItem(consumerView);
  }

  /**
   * Removes a consumer view from the work list.
   * 
   * @param consumerView The consumer view to be removed.
   */
  public void removeConsumerView(ConsumerViewImpl consumerView) throws JMSException {
    consumerViews.removeElement(consumerView);

    // Once the last consumer view is gone, the cursor is reset to the master queue head under the
    // repository lock, as getNextItem and removeFirstItem move it.
    if (consumerViews.isEmpty()) {
      try {
        repositoryWriteSync.acquire();
      } catch (InterruptedException e) {
        throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, e);
      }
      try {
        initFirstHandle();
      } finally {
        repositoryWriteSync.release();
      }
    }
  }

  /**
   * Gets the next item from the work list.
   * 
   * @return Returns the message item, or null if there is none.
   * @throws JMSException if the thread is interrupted or the payload cannot be loaded.
   */
  public MessageItem getNextItem() throws JMSException {
    try {
      // Acquired before the try, so release runs only after a successful acquire. It is a write
      // lock because moving the cursor changes reference counts and may remove messages.
      repositoryWriteSync.acquire();
    } catch (InterruptedException e) {
      throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, e);
    }
    try {
      for (;;) {
        if (!hasCurrentHandle) {
          repository.fillUpStandardWorklist(this, fetchSize);

          // Checked again because the fill may have supplied a handle. If it is still empty, no
          // message is available.
          if (!hasCurrentHandle) {
            return null;
          }
        }

        MessageItem result = repository.getMessage(firstHandle);

        int acknowledgeCount = result.getAcknowledgeCount();

        // Only messages that are not in process, not awaiting acknowledgement and not
        // undeliverable are handed out. Others are skipped.
        if (result.getProcessedCount() < 1 && acknowledgeCount < 1 && !result.isUndeliverable()) {
          if (!result.isLoaded()) {
            loadBigMessage(result);
          }
          // The cursor stays on the returned item, and only removeFirstItem advances it.
          return result;
        }

        moveToNextItem();
      }
    } finally { 
      repositoryWriteSync.release();
    }
  }

  /**
   * Loads the big message from the repository.
   * 
   * @param messageItem The message item.
   * @throws JMSException
   */
  private void loadBigMessage(MessageItem messageItem) throws JMSException {    
    repository.loadPayload(messageItem);
  }

  /**
   * Marks the message as in process of redelivery. 
   * 
   * @throws JMSException
   */
  public void removeFirstItem() throws JMSException {
    try {
      repositoryWriteSync.acquire();
    } catch (InterruptedException e) {
      throw new JMSServerException(JMSExceptionEnum.THREAD_INTERRUPTED, e);
    }
    try {
      // firstHandle must be non-null here, which means a preceding getNextItem returned an item.
      repository.setMessageInProcess(firstHandle);
      moveToNextItem();
    } finally {
      repositoryWriteSync.release();
    }
  }

  private void moveToNextItem() {
    // At the last item, the handle is dropped and cleared, so the next getNextItem refills from
    // the repository.
    if (firstHandle == repository.getLastItemForStandardWorkList()) {
      hasCurrentHandle = false;
      repository.decrementReferenceCounter(firstHandle);
      MessageItem msgItem = repository.getMessage(firstHandle);
      int acknowledgeCount = msgItem.getAcknowledgeCount();
      // A skipped message is offered for removal only with an acknowledge count of exactly 1 or
      // when undeliverable.
      if ((acknowledgeCount == MessageRepositoryImpl.MAX_ACKNOWLEDGE_CNT) || msgItem.isUndeliverable()) {
        repository.checkAndRemoveMessage(msgItem);
      }
      firstHandle = null;
    } else {
      MessageItem msgItem = repository.getMessage(firstHandle);
      // The successor is read and referenced before the current message is released and possibly
      // removed.
      MessageHandle nextHandle = repository.getNextItem(msgItem);
      repository.incrementReferenceCounter(nextHandle);
      repository.decrementReferenceCounter(firstHandle);

      int acknowledgeCount = msgItem.getAcknowledgeCount();
      if ((acknowledgeCount == MessageRepositoryImpl.MAX_ACKNOWLEDGE_CNT) || msgItem.isUndeliverable()) {
        repository.checkAndRemoveMessage(msgItem);
      }
      firstHandle = nextHandle;
    }
  }

  /**
   * Empty implementation.
   */
  public void unlockFirstItem() {

  }

  public boolean isEmpty() {
    return !hasCurrentHandle;
  }

  /**
   * Inserts the message item to the worklist.
   * 
   * @param messageItem The message item to be inserted.
   */
  public void insertMessage(MessageItem messageItem) {
    addMessage(messageItem);
  }

  // If we are in a queue we cant have a cursor
  // for the protocol window. returns null
  /**
   * A standard work list has no queue cursor as it does not have internal
   * structures. 
   */
  public ForwardQueueCursor getQueueCursor() {
    return null;
  }

  /**
   * Returns an empty enumeration because the standard worklist does not have
   * internal structures.
   */
  public Enumeration elements() {
    return new EmptyEnumeration();
  }

  /** 
   * Returns an empty enumeration because the standard worklist does not have
   * internal structures.
   */
  public Enumeration elements(int pNo) {
    return new EmptyEnumeration();
  }

  /**
   * Gets the buffer size limit in bytes.
   * 
   * @return The buffer size limit in bytes.
   */
  public int getBufferSizeLimit() {
    return this.sizeLimit;
  }

  /**
   * Sets the buffer size limit in bytes.
   * 
   * @param sizeLimit The buffer size limit in bytes.
   */
  public void setBufferSizeLimit(int sizeLimit) {
    this.sizeLimit = sizeLimit;
  }

  /**
   * Adds a message item to the worklist.
   * 
   * @param messageItem The message item to be added.
   * @return Ignored, returns always true.
   */
  public boolean addMessage(MessageItem messageItem) {
    // Only the smallest item by compareTo is kept. Larger items are ignored, yet true is still
    // returned. Items must implement Comparable and be usable as a MessageHandle.
    if (firstHandle == null) {
      firstHandle = messageItem;
      repository.incrementReferenceCounter(firstHandle);
    } else if (messageItem.compareTo(firstHandle) < 0) {
      // The displaced head loses its reference and is offered for removal under the same rule as
      // in moveToNextItem.
      MessageItem oldMsgItem = repository.getMessage(firstHandle);
      repository.decrementReferenceCounter(firstHandle);
      int acknowledgeCount = oldMsgItem.getAcknowledgeCount();
      if ((acknowledgeCount == MessageRepositoryImpl.MAX_ACKNOWLEDGE_CNT) || oldMsgItem.isUndeliverable()) {
        repository.checkAndRemoveMessage(oldMsgItem);
      }
      firstHandle = messageItem;
      repository.incrementReferenceCounter(firstHandle);
    }
    this.hasCurrentHandle = true;
    return true;
  }

  /**
   * Empty implementation
   */
  public void noMoreMessages() {
  }

  /**
   * Notifies all registered consumer views about new messages.
   */
  public void newMessagesNotification() {
    // Iterates by index from the end.
    for (int i = consumerViews.size() - 1; i >= 0; i--) {
      ConsumerViewImpl consumerView = (ConsumerViewImpl) consumerViews.getItem(i);
      consumerView.notifyStateListener();
    }
  }

  /**
   * This method is called by the consumer view. The consumer view can only be
   * updated if the first item of the standard work list has changed. As the
   * handle points always to the current message this method always returns
   * true.
   * 
   * @return true
   */
  public boolean isUpdated() {
    return true;
  }

  /**
   * Returns a string representation of the first message handle. 
   * The result includes attributes of the work list. 
   * 
   * @return A string representation of the first message handle.
   */
  public String toString() {
    final String sep = ";";
    StringBuffer sb = new StringBuffer();

    sb.append('(');
    sb.append(repository.getDestinationID());
    sb.append(')');

    sb.append(" StandardWorklist = {");

    sb.append("firstHandle=");

    if (firstHandle != null) {
      sb.append(QueuingEngineCommonImpl.messageToString((MessageRequest) firstHandle.getMessage()));
    } else {
      sb.append("null");
    }

    sb.append(sep);

    sb.append("hasCurrentHandle=");
    sb.append(this.hasCurrentHandle);

    sb.append(sep);
    sb.append("size=");
    sb.append(this.sizeInBytes);
    sb.append('}');
    
    return sb.toString();
  }

  /**
   * Empty enumeration for the standard work list.
   */
  private class EmptyEnumeration implements Enumeration {
    public boolean hasMoreElements() {
      return false;
    }

    public Object nextElement() {
      throw new NoSuchElementException();
    }
  }
}
