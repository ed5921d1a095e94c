package com.sap.jms.server.service.impl;

import com.sap.engine.lib.util.ArrayInt;
import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.JMSConstants;
import com.sap.jms.protocol.Packet;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngine;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * The message store: the tables of jms-store.sql, reached through JDBC on the data source that the
 * host binds under the instance's data source name. A message row holds the packet bytes beside
 * the columns the queries select on. Queue acknowledgements delete the row; topic messages go when
 * every subscriber has acknowledged them (deleteAcknowledgedMessagesFromTopic).
 */
public class PersistencyServiceImpl implements PersistencyService {

  /**
   * The data source the server instance is created with (JMSServerFrame.bootstrapConfiguration).
   */
  static final String DATA_SOURCE_NAME = "ds://SAP/JMS_DS";

  /**
   * UIDs reserved in JMS_UID with one write. After a restart the counting goes on past the
   * reserved block, so a UID is never handed out twice.
   */
  private static final long UID_BLOCK = 1000;

  private static final String MESSAGE_COLUMNS =
    "PCOUNTER, PRIORITY, PERSISTENT, BIG, HEADER_SIZE, DELIVERY_COUNT, UNDELIVERABLE, SUBSCRIBERS, DATA";
  private static final String INSERT_MESSAGE =
    "INSERT INTO JMS_MESSAGE (TOPIC, DESTINATION_ID, EXPIRATION, " + MESSAGE_COLUMNS + ")"
    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String SELECT_MESSAGES = "SELECT " + MESSAGE_COLUMNS + " FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER > ? AND PCOUNTER < ?"
    + " AND UNDELIVERABLE = ? ORDER BY PCOUNTER";
  private static final String SELECT_DEAD_MESSAGES = "SELECT " + MESSAGE_COLUMNS + " FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? AND UNDELIVERABLE = ? ORDER BY PCOUNTER";
  private static final String SELECT_ALL_DEAD_MESSAGES = "SELECT " + MESSAGE_COLUMNS + " FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND UNDELIVERABLE = ? ORDER BY DESTINATION_ID, PCOUNTER";
  private static final String SELECT_DATA =
    "SELECT DATA FROM JMS_MESSAGE WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER = ?";
  private static final String SELECT_MAX_PCOUNTERS = "SELECT PRIORITY, MAX(PCOUNTER) FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? GROUP BY PRIORITY";
  private static final String COUNT_DEAD_MESSAGES = "SELECT DESTINATION_ID, COUNT(*) FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND UNDELIVERABLE = ? GROUP BY DESTINATION_ID";
  private static final String DELETE_MESSAGE =
    "DELETE FROM JMS_MESSAGE WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER = ?";
  private static final String DELETE_DEAD_MESSAGE = "DELETE FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER = ? AND UNDELIVERABLE = ?";
  private static final String DELETE_ACKNOWLEDGED_MESSAGES = "DELETE FROM JMS_MESSAGE"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? AND PRIORITY = ? AND PCOUNTER <= ?";
  private static final String DELETE_EXPIRED_MESSAGES =
    "DELETE FROM JMS_MESSAGE WHERE TOPIC = ? AND EXPIRATION <> 0 AND EXPIRATION < ?";
  private static final String DELETE_NON_PERSISTENT_MESSAGES =
    "DELETE FROM JMS_MESSAGE WHERE TOPIC = ? AND DESTINATION_ID = ? AND PERSISTENT = ?";
  private static final String DELETE_DESTINATION_MESSAGES =
    "DELETE FROM JMS_MESSAGE WHERE DESTINATION_ID = ?";
  private static final String DELETE_DESTINATION_UIDS = "DELETE FROM JMS_UID WHERE DESTINATION_ID = ?";
  private static final String DELETE_DESTINATION_SUBSCRIBERS =
    "DELETE FROM JMS_DURABLE_SUBSCRIBER WHERE DESTINATION_ID = ?";
  private static final String REDELIVER_MESSAGE = "UPDATE JMS_MESSAGE"
    + " SET DELIVERY_COUNT = DELIVERY_COUNT + 1 WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER = ?";
  private static final String SET_UNDELIVERABLE = "UPDATE JMS_MESSAGE SET UNDELIVERABLE = ?"
    + " WHERE TOPIC = ? AND DESTINATION_ID = ? AND PCOUNTER = ?";
  private static final String SELECT_DESTINATION_IDS = "SELECT DESTINATION_ID FROM JMS_MESSAGE UNION"
    + " SELECT DESTINATION_ID FROM JMS_UID UNION SELECT DESTINATION_ID FROM JMS_DURABLE_SUBSCRIBER";

  private static final String INSERT_SUBSCRIBER = "INSERT INTO JMS_DURABLE_SUBSCRIBER"
    + " (SUBSCRIPTION_ID, DESTINATION_ID, PRIORITY, LACK, LDLV) VALUES (?, ?, ?, ?, ?)";
  private static final String DELETE_SUBSCRIBER =
    "DELETE FROM JMS_DURABLE_SUBSCRIBER WHERE SUBSCRIPTION_ID = ?";
  private static final String UPDATE_LACK =
    "UPDATE JMS_DURABLE_SUBSCRIBER SET LACK = ? WHERE SUBSCRIPTION_ID = ? AND PRIORITY = ?";
  private static final String UPDATE_LDLV =
    "UPDATE JMS_DURABLE_SUBSCRIBER SET LDLV = ? WHERE SUBSCRIPTION_ID = ? AND PRIORITY = ?";
  private static final String SELECT_LACK =
    "SELECT PRIORITY, LACK FROM JMS_DURABLE_SUBSCRIBER WHERE SUBSCRIPTION_ID = ?";
  private static final String SELECT_LDLV =
    "SELECT PRIORITY, LDLV FROM JMS_DURABLE_SUBSCRIBER WHERE SUBSCRIPTION_ID = ?";
  private static final String SELECT_MIN_LACK = "SELECT PRIORITY, MIN(LACK) FROM JMS_DURABLE_SUBSCRIBER"
    + " WHERE DESTINATION_ID = ? GROUP BY PRIORITY";
  private static final String SELECT_SUBSCRIPTION_IDS =
    "SELECT DISTINCT SUBSCRIPTION_ID FROM JMS_DURABLE_SUBSCRIBER ORDER BY SUBSCRIPTION_ID";

  private static final String SELECT_UID =
    "SELECT LAST_UID FROM JMS_UID WHERE TOPIC = ? AND DESTINATION_ID = ?";
  private static final String UPDATE_UID =
    "UPDATE JMS_UID SET LAST_UID = ? WHERE TOPIC = ? AND DESTINATION_ID = ?";
  private static final String INSERT_UID =
    "INSERT INTO JMS_UID (LAST_UID, TOPIC, DESTINATION_ID) VALUES (?, ?, ?)";

  private static final String INSERT_TX_LOG =
    "INSERT INTO JMS_TX_LOG (TRANSACTION_ID, ENTRY_TYPE, DATA) VALUES (?, ?, ?)";

  private static DataSource s_data_source = null;

  /**
   * Held open from initialize to close, so an embedded database stays open between the
   * connections the operations take and give back.
   */
  private static Connection s_connection = null;

  private static PacketFactory s_packet_factory = null;

  /**
   * Serializes the UID reservations of all generators.
   */
  private static final Object s_uid_lock = new Object();

  private JMSServerContainer m_server_container;

  public PersistencyServiceImpl(JMSServerContainer server_container) {
    m_server_container = server_container;
  }

  /**
   * The store takes nothing from the instance's context: the data source and the packet factory
   * are the service's (initialize), and the bulk deletes lock through the server container.
   */
  public void setServiceContext(BaseServiceContext service_context) {
  }

  /**
   * Looks up the data source and creates the tables that are missing. False (the cause logged)
   * when the store cannot be reached; every operation then throws.
   */
  public static boolean initialize(PacketFactory packet_factory) {
    s_packet_factory = packet_factory;
    Connection connection = null;
    try {
      DataSource data_source = (DataSource) new InitialContext().lookup(DATA_SOURCE_NAME);
      connection = data_source.getConnection();
      InputStream in = PersistencyServiceImpl.class.getResourceAsStream("jms-store.sql");
      ByteArrayOutputStream script = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        script.write(buffer, 0, n);
      }
      in.close();
      // comment lines dropped, then one statement per semicolon
      String[] statements = script.toString("UTF-8").replaceAll("(?m)^--.*$", "").split(";");
      Statement statement = connection.createStatement();
      for (int i = 0; i < statements.length; i++) {
        if (statements[i].trim().length() > 0) {
          statement.execute(statements[i]);
        }
      }
      statement.close();
      s_data_source = data_source;
      s_connection = connection;
      return true;
    } catch (Exception e) {
      JMSConstants.TRACER.errorT("JMS Provider: the message store " + DATA_SOURCE_NAME
        + " is not available: " + e);
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e2) {
          // the cause is logged above
        }
      }
      return false;
    }
  }

  public static void close() {
    Connection connection = s_connection;
    s_connection = null;
    s_data_source = null;
    s_packet_factory = null;
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        JMSConstants.TRACER.errorT("JMS Provider: closing the message store failed: " + e);
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // UIDs and destinations
  // ------------------------------------------------------------------------------------------

  public UIDGenerator getUIDGenerator(int destinationId, boolean topic) throws JMSException {
    return new UIDGeneratorImpl(destinationId, topic);
  }

  /**
   * Hands out UIDs from a block reserved in JMS_UID. Starts after the highest UID ever reserved,
   * so it also stays clear of a generator that was created earlier for the same destination.
   */
  private class UIDGeneratorImpl implements UIDGenerator {
    private Object[] m_key;
    private long m_next;
    private long m_limit;

    UIDGeneratorImpl(int destinationId, boolean topic) throws JMSException {
      m_key = new Object[] {Boolean.valueOf(topic), new Integer(destinationId)};
      m_limit = readReservedUID();
      m_next = m_limit + 1;
    }

    public synchronized long getNextUID() throws JMSException {
      if (m_next > m_limit) {
        synchronized (s_uid_lock) {
          m_next = Math.max(readReservedUID(), m_next - 1) + 1;
          m_limit = m_next - 1 + UID_BLOCK;
          Object[][] row = new Object[][] {{new Long(m_limit), m_key[0], m_key[1]}};
          if (execute(UPDATE_UID, row)[0] == 0) {
            execute(INSERT_UID, row);
          }
        }
      }
      return m_next++;
    }

    public synchronized long getCurrentUID() {
      return m_next - 1;
    }

    private long readReservedUID() throws JMSException {
      Connection connection = connect();
      try {
        ResultSet rs = prepare(connection, SELECT_UID, m_key).executeQuery();
        return rs.next() ? rs.getLong(1) : 0L;
      } catch (SQLException e) {
        throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
      } finally {
        close(connection);
      }
    }
  }

  /**
   * Drops the messages, UID counters and durable subscriptions of the destination.
   */
  public void deleteDestination(int destinationId) throws JMSException {
    Object[][] row = new Object[][] {{new Integer(destinationId)}};
    m_server_container.acquireDBDeleteLock();
    try {
      execute(DELETE_DESTINATION_MESSAGES, row);
      execute(DELETE_DESTINATION_UIDS, row);
      execute(DELETE_DESTINATION_SUBSCRIBERS, row);
    } finally {
      m_server_container.releaseDBDeleteLock();
    }
  }

  public int[] getDestinationIDs() throws JMSException {
    return readInts(SELECT_DESTINATION_IDS, new Object[0]);
  }

  /**
   * An empty array when there are none.
   */
  public int[] getSubscriptionIDs() throws JMSException {
    return readInts(SELECT_SUBSCRIPTION_IDS, new Object[0]);
  }

  // ------------------------------------------------------------------------------------------
  // Queues
  // ------------------------------------------------------------------------------------------

  public void storeMessageInQueue(MessageRequest messageRequest) throws JMSException {
    storeMessages(false, new MessageRequest[] {messageRequest});
  }

  public void storeMessagesInQueue(MessageRequest[] messageRequests) throws JMSException {
    storeMessages(false, messageRequests);
  }

  /**
   * The messages of one priority after fromPCounter, at most maxCount of them.
   */
  public Iterator readMessagesFromQueue(int destinationId, int priority, long fromPCounter, int maxCount,
    boolean zeroTimeout) throws JMSException {
    return readMessages(false, destinationId, fromPCounter,
      QueuingEngineCommonImpl.UPPER_LIMIT_PCOUNTERS[priority], maxCount);
  }

  /**
   * The deliverable messages with fromPCounter < pCounter < toPCounter in pCounter order (higher
   * priority first), at most maxCount of them.
   */
  public Iterator readMessagesFromQueue(int destinationId, long fromPCounter, long toPCounter, int maxCount,
    boolean waitForMessage) throws JMSException {
    return readMessages(false, destinationId, fromPCounter, toPCounter, maxCount);
  }

  public void readMessageBodyFromQueue(MessageRequest messageRequest) throws JMSException {
    readMessageBody(false, messageRequest);
  }

  /**
   * Non-persistent messages were written only to free memory; they do not outlive the server.
   */
  public void deleteMessagesFromQueueOnRestart(int destinationId) throws JMSException {
    deleteLocked(DELETE_NON_PERSISTENT_MESSAGES,
      new Object[][] {{Boolean.FALSE, new Integer(destinationId), Boolean.FALSE}});
  }

  /**
   * Acknowledged queue messages are already gone (acknowledgeMessageInQueue); this drops the
   * messages that expired before the given time.
   */
  public void deleteExpiredAndAcknowledgedMessagesFromQueues(long time) throws JMSException {
    deleteLocked(DELETE_EXPIRED_MESSAGES, new Object[][] {{Boolean.FALSE, new Long(time)}});
  }

  public long[] getMaxPCountersFromQueue(int destinationId) throws JMSException {
    return getMaxPCounters(false, destinationId);
  }

  public void acknowledgeMessageInQueue(int destinationId, long pCounter) throws JMSException {
    acknowledgeMessagesInQueue(destinationId, new long[] {pCounter});
  }

  public void acknowledgeMessagesInQueue(int destinationId, long[] pCounters) throws JMSException {
    execute(DELETE_MESSAGE, queueRows(null, destinationId, pCounters));
  }

  /**
   * Counts one more delivery of each message; read back, they carry the count and the
   * redelivered flag.
   */
  public void redeliverMessagesInQueue(int destinationId, long[] pCounters) throws JMSException {
    execute(REDELIVER_MESSAGE, queueRows(null, destinationId, pCounters));
  }

  /**
   * Moves the messages to the dead message queue: they are no longer read for delivery, only by
   * readDeadMessagesFromQueue.
   */
  public void setMessagesInQueueUndeliverable(int destinationId, long[] pCounters) throws JMSException {
    execute(SET_UNDELIVERABLE, queueRows(Boolean.TRUE, destinationId, pCounters));
  }

  /**
   * Removes dead messages that have been imported again (destination ID and pCounter as they
   * were exported).
   */
  public void setMessagesInQueueObsolete(MessageRequest[] messageRequests) throws JMSException {
    Object[][] rows = new Object[messageRequests.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Object[] {Boolean.FALSE, new Integer(messageRequests[i].getDestinationID()),
        new Long(messageRequests[i].getPCounter()), Boolean.TRUE};
    }
    execute(DELETE_DEAD_MESSAGE, rows);
  }

  public HashMapIntInt getNumDeadMessagesInQueue() throws JMSException {
    HashMapIntInt result = new HashMapIntInt();
    Connection connection = connect();
    try {
      ResultSet rs = prepare(connection, COUNT_DEAD_MESSAGES, new Object[] {Boolean.FALSE, Boolean.TRUE}).executeQuery();
      while (rs.next()) {
        result.put(rs.getInt(1), rs.getInt(2));
      }
      return result;
    } catch (SQLException e) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    } finally {
      close(connection);
    }
  }

  /**
   * The dead messages of the queue, or of all queues for -1, complete with their bodies.
   */
  public Iterator readDeadMessagesFromQueue(int destinationID) throws JMSException {
    if (destinationID == -1) {
      return query(SELECT_ALL_DEAD_MESSAGES, new Object[] {Boolean.FALSE, Boolean.TRUE}, 0, true);
    }
    return query(SELECT_DEAD_MESSAGES, new Object[] {Boolean.FALSE, new Integer(destinationID), Boolean.TRUE},
      0, true);
  }

  // ------------------------------------------------------------------------------------------
  // Topics and durable subscribers
  // ------------------------------------------------------------------------------------------

  public void storeMessageInTopic(MessageRequest messageRequest) throws JMSException {
    storeMessages(true, new MessageRequest[] {messageRequest});
  }

  public void storeMessagesInTopic(MessageRequest[] messageRequests) throws JMSException {
    storeMessages(true, messageRequests);
  }

  /**
   * The messages with fromPCounter < pCounter < toPCounter, at most maxCount of them.
   */
  public Iterator readMessagesFromTopic(int destinationId, long fromPCounter, long toPCounter, int maxCount,
    boolean zeroTimeout) throws JMSException {
    return readMessages(true, destinationId, fromPCounter, toPCounter, maxCount);
  }

  public void readMessageBodyFromTopic(MessageRequest messageRequest) throws JMSException {
    readMessageBody(true, messageRequest);
  }

  public void deleteMessagesFromTopicOnRestart(int destinationId) throws JMSException {
    deleteLocked(DELETE_NON_PERSISTENT_MESSAGES,
      new Object[][] {{Boolean.TRUE, new Integer(destinationId), Boolean.FALSE}});
  }

  public long[] getMaxPCountersFromTopic(int destinationId) throws JMSException {
    return getMaxPCounters(true, destinationId);
  }

  /**
   * The subscription starts at the given pCounters (one per priority) as both last acknowledged
   * and last delivered.
   */
  public void createDurableTopicSubscriber(int subscriptionId, int destinationId, long[] pCounters)
    throws JMSException {
    Object[][] rows = new Object[pCounters.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Object[] {new Integer(subscriptionId), new Integer(destinationId), new Integer(i),
        new Long(pCounters[i]), new Long(pCounters[i])};
    }
    execute(DELETE_SUBSCRIBER, new Object[][] {{new Integer(subscriptionId)}});
    execute(INSERT_SUBSCRIBER, rows);
  }

  public void deleteDurableTopicSubscriber(int subscriptionId) throws JMSException {
    execute(DELETE_SUBSCRIBER, new Object[][] {{new Integer(subscriptionId)}});
  }

  public void updateLAckOfDurableTopicSubscriber(int subscriptionId, int priority, long lAck) throws JMSException {
    execute(UPDATE_LACK, new Object[][] {{new Long(lAck), new Integer(subscriptionId), new Integer(priority)}});
  }

  public void updateLDlvOfDurableTopicSubscriber(int subscriptionId, int priority, long lDlv) throws JMSException {
    execute(UPDATE_LDLV, new Object[][] {{new Long(lDlv), new Integer(subscriptionId), new Integer(priority)}});
  }

  /**
   * Fills the per-priority array; false when the subscription is not stored.
   */
  public boolean readLAckFromDurableTopicSubscriber(int subscriptionId, long[] pCounters) throws JMSException {
    return readCounters(SELECT_LACK, new Object[] {new Integer(subscriptionId)}, pCounters);
  }

  public boolean readLDlvFromDurableTopicSubscriber(int subscriptionId, long[] pCounters) throws JMSException {
    return readCounters(SELECT_LDLV, new Object[] {new Integer(subscriptionId)}, pCounters);
  }

  public boolean hasDurableTopicSubscribers(int destinationId) throws JMSException {
    return readCounters(SELECT_MIN_LACK, new Object[] {new Integer(destinationId)},
      new long[QueuingEngine.PRIORITIES_COUNT]);
  }

  /**
   * Per priority the lowest last-acknowledged pCounter of the topic's durable subscriptions, or
   * null when it has none.
   */
  public long[] getMinAckPCountersDurable(int destinationId) throws JMSException {
    long[] pCounters = (long[]) QueuingEngineCommonImpl.INITIAL_PCOUNTERS.clone();
    if (readCounters(SELECT_MIN_LACK, new Object[] {new Integer(destinationId)}, pCounters)) {
      return pCounters;
    }
    return null;
  }

  /**
   * subscriptions maps topic IDs to per-priority pCounters up to which every subscriber has
   * acknowledged.
   */
  public void deleteExpiredAndAcknowledgedMessagesFromTopics(long time, HashMapIntObject subscriptions)
    throws JMSException {
    deleteExpiredMessagesFromTopics(time);
    int[] destinationIds = subscriptions.getAllKeys();
    for (int i = 0; i < destinationIds.length; i++) {
      deleteAcknowledgedMessagesFromTopic(destinationIds[i], (long[]) subscriptions.get(destinationIds[i]));
    }
  }

  /**
   * Drops the topic's messages up to the given pCounter of their priority (one per priority, as
   * in deleteExpiredAndAcknowledgedMessagesFromTopics).
   */
  public void deleteAcknowledgedMessagesFromTopic(int destinationId, long[] pCounters) throws JMSException {
    Object[][] rows = new Object[pCounters.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Object[] {Boolean.TRUE, new Integer(destinationId), new Integer(i), new Long(pCounters[i])};
    }
    deleteLocked(DELETE_ACKNOWLEDGED_MESSAGES, rows);
  }

  public void deleteExpiredMessagesFromTopics(long time) throws JMSException {
    deleteLocked(DELETE_EXPIRED_MESSAGES, new Object[][] {{Boolean.TRUE, new Long(time)}});
  }

  // ------------------------------------------------------------------------------------------
  // Transaction log
  // ------------------------------------------------------------------------------------------

  public void storeMessageInTxLog(int transactionId, MessageRequest messageRequest) throws JMSException {
    messageRequest.getMessageBytes(); // flushes
    storeInTxLog(transactionId, TransactionLog.MSG, messageRequest);
  }

  public void storeAcknowledgementInTxLog(int transactionId, AgentAcknowledgeRequest agentAckRequest)
    throws JMSException {
    storeInTxLog(transactionId, TransactionLog.ACK, agentAckRequest);
  }

  private void storeInTxLog(int transactionId, byte type, Packet packet) throws JMSException {
    execute(INSERT_TX_LOG, new Object[][] {{new Integer(transactionId), new Short(type), bytes(packet)}});
  }

  // ------------------------------------------------------------------------------------------
  // Messages
  // ------------------------------------------------------------------------------------------

  private void storeMessages(boolean topic, MessageRequest[] messages) throws JMSException {
    Object[][] rows = new Object[messages.length][];
    int n = 0;
    for (int i = 0; i < messages.length; i++) {
      MessageRequest message = messages[i];
      // flushes; none left: an acknowledged message still referenced keeps only its hollow item
      if (message.getMessageBytes() == null) {
        continue;
      }
      byte[] data = bytes(message);
      byte[] subscribers = message.getDurableSubscriberIDs();
      rows[n++] = new Object[] {Boolean.valueOf(topic), new Integer(message.getDestinationID()),
        new Long(message.getExpiration()), new Long(message.getPCounter()), new Integer(message.getPriority()),
        Boolean.valueOf(message.isPersistent()), Boolean.valueOf(message.isBig()),
        new Integer(MessageRequest.getHeaderSize(data, 0)), new Integer(message.getDeliveryCount()),
        Boolean.valueOf(message.isUndeliverable()), subscribers == null ? new byte[0] : subscribers, data};
    }
    if (n < rows.length) {
      Object[][] all = rows;
      rows = new Object[n][];
      System.arraycopy(all, 0, rows, 0, n);
    }
    execute(INSERT_MESSAGE, rows);
  }

  private Iterator readMessages(boolean topic, int destinationId, long fromPCounter, long toPCounter, int maxCount)
    throws JMSException {
    return query(SELECT_MESSAGES, new Object[] {Boolean.valueOf(topic), new Integer(destinationId),
      new Long(fromPCounter), new Long(toPCounter), Boolean.FALSE}, maxCount, false);
  }

  /**
   * Loads the complete packet into a message whose payload was cleared or read as header only;
   * a message still holding its payload (a redelivered one never swapped out) is left as it is.
   */
  private void readMessageBody(boolean topic, MessageRequest message) throws JMSException {
    if (message.isLoaded()) {
      return;
    }
    Connection connection = connect();
    try {
      ResultSet rs = prepare(connection, SELECT_DATA, new Object[] {Boolean.valueOf(topic),
        new Integer(message.getDestinationID()), new Long(message.getPCounter())}).executeQuery();
      if (!rs.next()) {
        throw new JMSServerException(JMSExceptionEnum.INTERNAL,
          new Object[] {"no stored message " + message.getPCounter()});
      }
      Blob blob = rs.getBlob(1);
      byte[] data = blob.getBytes(1, (int) blob.length());
      message.setMessageBytes(data, 0, data.length);
    } catch (SQLException e) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    } finally {
      close(connection);
    }
  }

  private long[] getMaxPCounters(boolean topic, int destinationId) throws JMSException {
    long[] pCounters = (long[]) QueuingEngineCommonImpl.INITIAL_PCOUNTERS.clone();
    readCounters(SELECT_MAX_PCOUNTERS, new Object[] {Boolean.valueOf(topic), new Integer(destinationId)}, pCounters);
    return pCounters;
  }

  /**
   * Rows of (flag?, topic false, destination, pCounter) for the queue statements.
   */
  private static Object[][] queueRows(Boolean flag, int destinationId, long[] pCounters) {
    Object[][] rows = new Object[pCounters.length][];
    for (int i = 0; i < rows.length; i++) {
      Object[] row = new Object[] {Boolean.FALSE, new Integer(destinationId), new Long(pCounters[i])};
      if (flag != null) {
        row = new Object[] {flag, row[0], row[1], row[2]};
      }
      rows[i] = row;
    }
    return rows;
  }

  private static byte[] bytes(Packet packet) throws JMSException {
    byte[] buffer = packet.getBuffer();
    if (buffer == null) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, new Object[] {"packet without payload"});
    }
    if (packet.getOffset() == 0 && packet.getLength() == buffer.length) {
      return buffer;
    }
    byte[] data = new byte[packet.getLength()];
    System.arraycopy(buffer, packet.getOffset(), data, 0, data.length);
    return data;
  }

  /**
   * Reads messages lazily, one row per next(). A big message (one stored with its isBig flag) is
   * read as header only unless complete is set; readMessageBody* adds the body.
   */
  private static class MessageIterator implements Iterator {
    private Connection m_connection;
    private ResultSet m_result;
    private boolean m_complete;
    private boolean m_has_next;

    MessageIterator(Connection connection, ResultSet result, boolean complete) throws SQLException {
      m_connection = connection;
      m_result = result;
      m_complete = complete;
      m_has_next = result.next();
    }

    public boolean hasNext() {
      return m_has_next;
    }

    public Packet next() throws JMSException {
      if (!m_has_next) {
        throw new java.util.NoSuchElementException();
      }
      try {
        ResultSet rs = m_result;
        long pCounter = rs.getLong(1);
        Blob blob = rs.getBlob(9);
        int length = (int) blob.length();
        MessageRequest message;
        if (rs.getBoolean(4) && !m_complete) {
          int header_size = rs.getInt(5);
          message = (MessageRequest) s_packet_factory.createMessageRequest(blob.getBytes(1, header_size), 0,
            header_size, rs.getInt(2), QueuingEngineCommonImpl.getCounter(pCounter), 0L, length, true,
            rs.getBoolean(3));
        } else {
          message = (MessageRequest) s_packet_factory.createPacket(blob.getBytes(1, length), 0, length);
        }
        message.setPCounter(pCounter);
        message.setStoredInDB(true);
        for (int i = rs.getInt(6); i > 0; i--) {
          message.incrementDeliveryCount();
        }
        message.setRedeliveredFlag(message.getDeliveryCount() > 0);
        message.setUndeliverable(rs.getBoolean(7));
        message.setDurableSubscriberIDs(rs.getBytes(8));
        m_has_next = rs.next();
        if (!m_has_next) {
          close();
        }
        return message;
      } catch (SQLException e) {
        close();
        throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
      }
    }

    public void close() {
      m_has_next = false;
      if (m_connection != null) {
        PersistencyServiceImpl.close(m_connection);
        m_connection = null;
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // JDBC
  // ------------------------------------------------------------------------------------------

  private Connection connect() throws JMSException {
    DataSource data_source = s_data_source;
    if (data_source == null) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL,
        new Object[] {"message store " + DATA_SOURCE_NAME + " not initialized"});
    }
    try {
      return data_source.getConnection();
    } catch (SQLException e) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    }
  }

  /**
   * Closing the connection also closes its statements and result sets.
   */
  private static void close(Connection connection) {
    try {
      connection.close();
    } catch (SQLException e) {
      JMSConstants.TRACER.errorT("JMS Provider: closing a message store connection failed: " + e);
    }
  }

  private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      statement.setObject(i + 1, params[i]);
    }
    return statement;
  }

  /**
   * Runs the statement once per row of parameters, all rows in one transaction. Returns the
   * update count per row.
   */
  private int[] execute(String sql, Object[][] rows) throws JMSException {
    if (rows.length == 0) {
      return new int[0];
    }
    Connection connection = connect();
    try {
      connection.setAutoCommit(false);
      PreparedStatement statement = connection.prepareStatement(sql);
      for (int i = 0; i < rows.length; i++) {
        for (int j = 0; j < rows[i].length; j++) {
          statement.setObject(j + 1, rows[i][j]);
        }
        statement.addBatch();
      }
      int[] counts = statement.executeBatch();
      connection.commit();
      return counts;
    } catch (SQLException e) {
      try {
        connection.rollback();
      } catch (SQLException e2) {
        // the statement's failure is reported
      }
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    } finally {
      close(connection);
    }
  }

  /**
   * A bulk delete, under the server's DB delete lock.
   */
  private void deleteLocked(String sql, Object[][] rows) throws JMSException {
    m_server_container.acquireDBDeleteLock();
    try {
      execute(sql, rows);
    } finally {
      m_server_container.releaseDBDeleteLock();
    }
  }

  /**
   * An open iterator over the query's rows; maxCount 0 reads them all.
   */
  private Iterator query(String sql, Object[] params, int maxCount, boolean complete) throws JMSException {
    Connection connection = connect();
    try {
      PreparedStatement statement = prepare(connection, sql, params);
      statement.setMaxRows(maxCount);
      return new MessageIterator(connection, statement.executeQuery(), complete);
    } catch (SQLException e) {
      close(connection);
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    }
  }

  private int[] readInts(String sql, Object[] params) throws JMSException {
    ArrayInt result = new ArrayInt();
    Connection connection = connect();
    try {
      ResultSet rs = prepare(connection, sql, params).executeQuery();
      while (rs.next()) {
        result.add(rs.getInt(1));
      }
      return result.toArray();
    } catch (SQLException e) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    } finally {
      close(connection);
    }
  }

  /**
   * Stores each row's (priority, pCounter) into pCounters[priority]. True when there was a row.
   */
  private boolean readCounters(String sql, Object[] params, long[] pCounters) throws JMSException {
    Connection connection = connect();
    try {
      ResultSet rs = prepare(connection, sql, params).executeQuery();
      boolean found = false;
      while (rs.next()) {
        pCounters[rs.getInt(1)] = rs.getLong(2);
        found = true;
      }
      return found;
    } catch (SQLException e) {
      throw new JMSServerException(JMSExceptionEnum.INTERNAL, e);
    } finally {
      close(connection);
    }
  }
}
