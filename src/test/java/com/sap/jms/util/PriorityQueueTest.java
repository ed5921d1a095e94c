package com.sap.jms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;

import org.junit.Test;

/**
 * The priority queues hand out message handles highest priority first, and in arrival order
 * within one priority.
 */
public class PriorityQueueTest {

  private static MessageHandleImpl[] handles(int[] priorities) {
    MessageHandleImpl[] h = new MessageHandleImpl[priorities.length];
    for (int i = 0; i < h.length; i++) {
      h[i] = new MessageHandleImpl();
      h[i].setPriority(priorities[i]);
    }
    return h;
  }

  @Test
  public void queuesOrderByPriorityThenArrival() {
    // arrival: 4a 9a 4b 0a 9b  ->  expected: 9a 9b 4a 4b 0a
    int[] order = {1, 4, 0, 2, 3};

    MessageHandleImpl[] h = handles(new int[] {4, 9, 4, 0, 9});
    FixedPriorityQueue queue = new FixedPriorityQueue();
    for (int i = 0; i < h.length; i++) {
      queue.enqueueWithPriority(h[i]);
    }
    assertEquals(5, queue.size());
    for (int i = 0; i < order.length; i++) {
      assertSame(h[order[i]], queue.dequeue());
    }
    assertNull(queue.dequeue());

    h = handles(new int[] {4, 9, 4, 0, 9});
    FixedPriorityDoublyLinkedQueue dqueue = new FixedPriorityDoublyLinkedQueue(10);
    for (int i = 0; i < h.length; i++) {
      dqueue.enqueueWithPriority(h[i], h[i].getPriority());
    }
    // taking 4a out of the middle and 0a off the tail leaves 9a 9b 4b
    dqueue.deleteItem(h[0]);
    assertSame(h[3], dqueue.deleteLastItem());
    assertSame(h[2], dqueue.getLastItem());
    assertSame(h[1], dqueue.dequeue());
    assertSame(h[4], dqueue.dequeue());
    assertSame(h[2], dqueue.dequeue());
    assertNull(dqueue.dequeue());
    assertEquals(0, dqueue.size());
  }
}
