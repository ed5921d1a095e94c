/*
 * Exercises the persistent message store against an H2 database in a temporary folder. Each test
 * stores messages or durable-subscriber counters for one queue, calls restart to close and
 * re-initialize the static store, and checks what is read back. open binds the data source in the
 * in-memory JNDI before the first initialize, and close shuts the store after each test, so no
 * state is shared between tests. Each message gets a pCounter built from its priority and a UID
 * from the store's generator; acknowledge, redeliver and undeliverable calls name messages by that
 * pCounter.
 */
package com.sap.jms.server.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.engine.services.jndi.H2DataSource;
import com.sap.engine.services.jndi.MemoryContext;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.JMSServerFrame;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.QueuingEngineCommonImpl;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.PacketFactoryImpl;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.PersistencyService;

import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The message store on an H2 database in a temporary folder, bound in the in-memory JNDI the way
 * the host binds it; "restart" closes the store and initializes it again.
 */
public class PersistencyServiceImplTest {

  /**
   * The one destination ID used for every message and subscription here.
   */
  private static final int QUEUE = 7;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The allocator hands out fresh arrays and free does nothing, so released buffers are left to
   * the garbage collector.
   */
  private final PacketFactory factory = new PacketFactoryImpl(new com.sap.jms.protocol.PacketFactory.MemoryAllocator() {
    public byte[] malloc(int size) {
      return new byte[size];
    }

    public void free(byte[] memory) {
    }
  }, false);

  private PersistencyServiceImpl store;

  @Before
  public void open() throws Exception {
    // New initial contexts then use the in-memory JNDI, where the data source is bound next under
    // the same name Host binds it to.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContext.class.getName());
    // The folder is new for each test, so every test starts with an empty database.
    MemoryContext.bindPath("ds://SAP/JMS_DS", new H2DataSource(folder.getRoot().getAbsolutePath()));
    restart();
  }

  @After
  public void close() {
    PersistencyServiceImpl.close();
  }

  private void restart() {
    // Closing first makes initialize start over on the static store; open reaches here too, before
    // anything has been initialized.
    PersistencyServiceImpl.close();
    // initialize reports success as a boolean, and false fails the test at once.
    assertTrue(PersistencyServiceImpl.initialize(factory));
    // A new service instance is built on a new server container after every initialize.
    store = new PersistencyServiceImpl(new JMSServerContainer(new JMSServerFrame(), 1, null));
  }

  private MessageRequest message(int priority, String text, PersistencyService.UIDGenerator uids) throws JMSException {
    MessageRequest message = (MessageRequest) factory.createMessageRequest(1, (byte) 2, 0);
    message.setJMSDestinationID(QUEUE);
    message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
    message.setJMSPriority(priority);
    message.setMessageBody(text);
    message.readFromBuffer();
    // The pCounter combines the priority with the next UID; getCounter later recovers the UID part
    // of it.
    message.setPCounter(QueuingEngineCommonImpl.getPCounter(priority, uids.getNextUID()));
    return message;
  }

  private List readQueue() throws JMSException {
    List messages = new ArrayList();
    PersistencyService.Iterator iterator = store.readMessagesFromQueue(QUEUE, 0L, Long.MAX_VALUE, 100, false);
    // Drains every message into the list and closes the iterator even when a read throws.
    try {
      while (iterator.hasNext()) {
        messages.add(iterator.next());
      }
    } finally {
      iterator.close();
    }
    return messages;
  }

  private static Object body(Object message) throws JMSException {
    // Reads the body through the protocol-level MessageRequest type.
    return ((com.sap.jms.protocol.message.MessageRequest) message).getMessageBody();
  }

  @Test
  public void storedMessagesComeBackAfterRestartHighestPriorityFirst() throws JMSException {
    PersistencyService.UIDGenerator uids = store.getUIDGenerator(QUEUE, false);
    MessageRequest low = message(2, "low", uids);
    MessageRequest high = message(8, "high", uids);
    // Both messages are stored in one batch, low first.
    store.storeMessagesInQueue(new MessageRequest[] {low, high});

    restart();
    List messages = readQueue();
    assertEquals(2, messages.size());
    MessageRequest first = (MessageRequest) messages.get(0);
    // The priority 8 message comes back first although it was stored second.
    assertEquals(high.getPCounter(), first.getPCounter());
    assertEquals("high", body(first));
    assertTrue(first.isStoredInDB());
    assertEquals("low", body(messages.get(1)));
    // Index 2 of the returned array is the slot for priority 2, the priority of low, so it holds
    // low's pCounter.
    assertEquals(low.getPCounter(), store.getMaxPCountersFromQueue(QUEUE)[2]);
    // the counter goes on past every UID handed out before the restart
    assertTrue(store.getUIDGenerator(QUEUE, false).getNextUID() > QueuingEngineCommonImpl.getCounter(low.getPCounter()));
  }

  @Test
  public void acknowledgedMessagesAreGoneAfterRestart() throws JMSException {
    PersistencyService.UIDGenerator uids = store.getUIDGenerator(QUEUE, false);
    MessageRequest first = message(4, "first", uids);
    MessageRequest second = message(4, "second", uids);
    store.storeMessageInQueue(first);
    store.storeMessageInQueue(second);
    // first is acknowledged and must be gone after restart; second is marked for redelivery, which
    // shows below as delivery count 1 and the redelivered flag.
    store.acknowledgeMessageInQueue(QUEUE, first.getPCounter());
    store.redeliverMessagesInQueue(QUEUE, new long[] {second.getPCounter()});

    restart();
    List messages = readQueue();
    assertEquals(1, messages.size());
    MessageRequest left = (MessageRequest) messages.get(0);
    assertEquals("second", body(left));
    assertEquals(1, left.getDeliveryCount());
    assertTrue(left.getRedeliveredFlag());
  }

  @Test
  public void bigMessageIsReadAsHeaderUntilItsBodyIsAsked() throws JMSException {
    StringBuffer text = new StringBuffer();
    // Builds a 10000-character body from ten-character blocks.
    while (text.length() < 10000) {
      text.append("0123456789");
    }
    MessageRequest big = message(4, text.toString(), store.getUIDGenerator(QUEUE, false));
    // Marked big before storing; after restart it is read back as a header only, and isLoaded
    // stays false until readMessageBodyFromQueue is called.
    big.setBig(true);
    store.storeMessageInQueue(big);

    restart();
    MessageRequest read = (MessageRequest) readQueue().get(0);
    assertFalse(read.isLoaded());
    store.readMessageBodyFromQueue(read);
    assertTrue(read.isLoaded());
    assertEquals(text.toString(), body(read));
  }

  @Test
  public void undeliverableMessagesMoveToTheDeadMessageQueue() throws JMSException {
    MessageRequest dead = message(4, "dead", store.getUIDGenerator(QUEUE, false));
    store.storeMessageInQueue(dead);
    // Marking the message undeliverable takes it out of the queue, which reads empty after
    // restart, and counts it as dead.
    store.setMessagesInQueueUndeliverable(QUEUE, new long[] {dead.getPCounter()});

    restart();
    assertTrue(readQueue().isEmpty());
    // Dead-message counts are keyed by queue ID.
    assertEquals(1, store.getNumDeadMessagesInQueue().get(QUEUE));
    PersistencyService.Iterator iterator = store.readDeadMessagesFromQueue(-1);
    MessageRequest read = (MessageRequest) iterator.next();
    iterator.close();
    assertTrue(read.isUndeliverable());
    assertEquals("dead", body(read));
  }

  @Test
  public void durableSubscriptionCountersSurviveRestart() throws JMSException {
    // Cloned, so the store is handed a copy instead of the shared static array.
    long[] start = (long[]) QueuingEngineCommonImpl.INITIAL_PCOUNTERS.clone();
    store.createDurableTopicSubscriber(21, QUEUE, start);
    store.createDurableTopicSubscriber(22, QUEUE, start);
    // A pCounter at priority 5 with counter 3.
    long acknowledged = QueuingEngineCommonImpl.getPCounter(5, 3);
    // Subscriber 21 acknowledges at that value and 22 one past it; 21's delivered counter below is
    // two past it.
    store.updateLAckOfDurableTopicSubscriber(21, 5, acknowledged);
    store.updateLAckOfDurableTopicSubscriber(22, 5, acknowledged + 1);
    store.updateLDlvOfDurableTopicSubscriber(21, 5, acknowledged + 2);

    restart();
    long[] lAck = new long[10];
    assertTrue(store.readLAckFromDurableTopicSubscriber(21, lAck));
    assertEquals(acknowledged, lAck[5]);
    long[] lDlv = new long[10];
    assertTrue(store.readLDlvFromDurableTopicSubscriber(21, lDlv));
    assertEquals(acknowledged + 2, lDlv[5]);
    // The minimum acknowledged counter at priority 5 over both subscribers is 21's, the lower one.
    assertEquals(acknowledged, store.getMinAckPCountersDurable(QUEUE)[5]);
    assertArrayEquals(new int[] {21, 22}, store.getSubscriptionIDs());

    store.deleteDurableTopicSubscriber(21);
    store.deleteDurableTopicSubscriber(22);
    // With both subscribers deleted the queue has none left, and reading 21's counters reports
    // false.
    assertFalse(store.hasDurableTopicSubscribers(QUEUE));
    assertFalse(store.readLAckFromDurableTopicSubscriber(21, lAck));
  }
}
