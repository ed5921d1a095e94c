package com.sap.jms.server.service;

import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.protocol.Packet;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;

import javax.jms.JMSException;

/**
 * Storage for persistent messages. Operations are keyed by destination ID, and messages within a
 * destination by pCounter.
 */
public interface PersistencyService {

  /**
   * Own iterator type rather than java.util.Iterator: next() may throw JMSException, and close()
   * ends the read explicitly.
   */
  public interface Iterator {
    public boolean hasNext();
    public Packet next() throws JMSException;
    public void close() throws JMSException;
  }
  
  public interface UIDGenerator {
    public long getNextUID() throws JMSException;
    public long getCurrentUID() throws JMSException;
  }
  
  /**
   * The topic flag selects the generator, so one destination ID can have a separate generator for
   * queue use and for topic use.
   */
  public UIDGenerator getUIDGenerator(int destinationId, boolean topic) throws JMSException;
  
  public void deleteDestination(int destinationId) throws JMSException;
  
  //************************************
  // Persistent Queue Operations
  //************************************
  
  public void storeMessageInQueue(MessageRequest messageRequest) throws JMSException;
  public void storeMessagesInQueue(MessageRequest[] messageRequests) throws JMSException;
  /**
   * Overloaded with the counter-range read below. This one reads one priority from a pCounter on,
   * up to a message count.
   */
  public Iterator readMessagesFromQueue(int destinationId, int priority, long fromPCounter, int maxCount, boolean zeroTimeout)
    throws JMSException;
  public void readMessageBodyFromQueue(MessageRequest messageRequest) throws JMSException;
  public Iterator readMessagesFromQueue(int destinationId, long fromPCounter, long toPCounter,
    int maxCount, boolean waitForMessage) throws JMSException;
  /**
   * Called per destination on restart; topics have their own variant.
   */
  public void deleteMessagesFromQueueOnRestart(int destinationId) throws JMSException;
  public void deleteExpiredAndAcknowledgedMessagesFromQueues(long time) throws JMSException;
  public long[] getMaxPCountersFromQueue(int destinationId) throws JMSException;
  public void acknowledgeMessageInQueue(int destinationId, long pCounter) throws JMSException;
  public void acknowledgeMessagesInQueue(int destinationId, long[] pCounters) throws JMSException;
  public void redeliverMessagesInQueue(int destinationId, long[] pCounters) throws JMSException;
  
  //************************************
  // Persistent Topic Operations
  //************************************
  
  public void storeMessageInTopic(MessageRequest messageRequest) throws JMSException;
  public void storeMessagesInTopic(MessageRequest[] messageRequests) throws JMSException;
  public Iterator readMessagesFromTopic(int destinationId, long fromPCounter, long toPCounter, int maxCount, boolean zeroTimeout)
    throws JMSException;
  public void readMessageBodyFromTopic(MessageRequest messageRequest) throws JMSException;
  public void deleteMessagesFromTopicOnRestart(int destinationId) throws JMSException;
  public long[] getMaxPCountersFromTopic(int destinationId) throws JMSException;
  /**
   * Subscription IDs are separate from destination IDs. Deletion and the lAck and lDlv reads take
   * only the subscription ID.
   */
  public void createDurableTopicSubscriber(int subscriptionId, int destinationId, long[] pCounters) throws JMSException;
  public void deleteDurableTopicSubscriber(int subscriptionId) throws JMSException;
  /**
   * lAck and lDlv are kept separately per subscription, each with its own update and read call.
   */
  public void updateLAckOfDurableTopicSubscriber(int subscriptionId, int priority, long lAck) throws JMSException;
  public void updateLDlvOfDurableTopicSubscriber(int subscriptionId, int priority, long lDlv) throws JMSException;
  public boolean readLAckFromDurableTopicSubscriber(int subscriptionId, long[] pCounters) throws JMSException;
  public boolean readLDlvFromDurableTopicSubscriber(int subscriptionId, long[] pCounters) throws JMSException;
  public boolean hasDurableTopicSubscribers(int destinationId) throws JMSException;
  public long[] getMinAckPCountersDurable(int destinationId) throws JMSException;
  
  /**
   * Marks queue messages by destination and pCounters, while setMessagesInQueueObsolete below
   * takes whole message requests.
   */
  public void setMessagesInQueueUndeliverable(int destinationId, long[] pCounters) throws JMSException;
  public void setMessagesInQueueObsolete(MessageRequest[] messageRequests) throws JMSException;
  public void storeMessageInTxLog(int transactionId, MessageRequest messageRequest) throws JMSException;
  public void storeAcknowledgementInTxLog(int transactionId, AgentAcknowledgeRequest agentAckRequest) throws JMSException;
  public void deleteExpiredAndAcknowledgedMessagesFromTopics(long time, HashMapIntObject subscriptions) throws JMSException;
  public void deleteAcknowledgedMessagesFromTopic(int destinationId, long[] pCounters) throws JMSException;
  public void deleteExpiredMessagesFromTopics(long time) throws JMSException;
  
  /**
   * Returns the current number of unacknowledged messages available for each
   * queue (excluding Dead Message Queue).
   * This method can be used to collect data for the "pending messages counter"
   * metric.
   * 
   * @return a map containing all queues (destination IDs + number of pending
   *   messages) that have pending messages.
   */
  public HashMapIntInt getNumDeadMessagesInQueue() throws JMSException;
  
  /**
   * Returns all unacknowledged messages from the specified queue (or the Dead
   * Message Queue if destinationID is -1).
   * 
   * @param destinationID the destination ID to lookup the queue, or -1 to lookup 
   *   the Dead Message Queue.
   * @return an iterator over all unacknowledged messages
   */
  public Iterator readDeadMessagesFromQueue(int destinationID) throws JMSException;
  
  /**
   * Returns all destination IDs used in the persistency service (i.e. for part 
   * file creation).
   * 
   * @return an array containing all destination IDs
   */
  public int[] getDestinationIDs() throws JMSException;
  
  /**
   * Returns all subscription IDs used in the persistency service (i.e. for part 
   * file creation).
   * 
   * @return an array containing all subscription IDs or null if no part files exist
   */
  public int[] getSubscriptionIDs() throws JMSException;
  
}
