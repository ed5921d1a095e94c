/*
 * Checks the two fixed-priority queues. FixedPriorityQueue reads the priority from the item, while
 * FixedPriorityDoublyLinkedQueue takes it as an argument and also removes items from the middle or
 * the tail and inserts at the head of a priority's run. In the cases shown, items come out highest
 * priority first, in arrival order within one priority, and an emptied queue dequeues null. Clones
 * are checked to keep their own items and links, so changes on either side leave the other alone.
 */
package com.sap.jms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageHandleImpl;
import com.sap.jms.server.protocol.message.MessageRequest;

import org.junit.Test;

/**
 * The priority queues hand out message handles highest priority first, and in arrival order
 * within one priority.
 */
public class PriorityQueueTest {

  /**
   * Handles are made in array order, so an index in the array is also the arrival order.
   */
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
    // order holds indexes into h: 1 and 4 are the priority 9 handles, then 0 and 2 at priority 4,
    // then 3 at priority 0.
    for (int i = 0; i < order.length; i++) {
      assertSame(h[order[i]], queue.dequeue());
    }
    // An empty queue dequeues null.
    assertNull(queue.dequeue());

    h = handles(new int[] {4, 9, 4, 0, 9});
    FixedPriorityDoublyLinkedQueue dqueue = new FixedPriorityDoublyLinkedQueue(10);
    for (int i = 0; i < h.length; i++) {
      dqueue.enqueueWithPriority(h[i], h[i].getPriority());
    }
    // taking 4a out of the middle and 0a off the tail leaves 9a 9b 4b
    dqueue.deleteItem(h[0]);
    // After 4a is removed, the tail is 0a, h[3]; once that is taken off, 4b, h[2], is last.
    assertSame(h[3], dqueue.deleteLastItem());
    assertSame(h[2], dqueue.getLastItem());
    assertSame(h[1], dqueue.dequeue());
    assertSame(h[4], dqueue.dequeue());
    assertSame(h[2], dqueue.dequeue());
    assertNull(dqueue.dequeue());
    assertEquals(0, dqueue.size());
  }

  private static MessageRequest message(int priority, long number) {
    return new MessageRequest(null, 0, 0, priority, number, 0L, 0, false, true);
  }

  @Test
  public void insertAtHeadStartsTheRunOfItsPriority() {
    MessageRequest low = message(0, 1), a = message(5, 2), b = message(5, 3);
    FixedPriorityDoublyLinkedQueue queue = new FixedPriorityDoublyLinkedQueue(10);
    queue.enqueueWithPriority(low, 0);
    // insert puts a at the head of the priority 5 run; being alone there, it is also that run's
    // last item.
    queue.insert(a, 5);
    assertSame(a, queue.getLastItem(5));
    queue.enqueueWithPriority(b, 5);
    // a then b come out before low, although low arrived first, because 5 outranks 0.
    assertSame(a, queue.dequeue());
    assertSame(b, queue.dequeue());
    assertSame(low, queue.dequeue());
  }

  @Test
  public void emptiedQueueHasNoLastItem() {
    FixedPriorityQueue queue = new FixedPriorityQueue();
    queue.enqueueWithPriority(message(4, 1));
    queue.dequeue();
    // Once dequeue has emptied the queue, there is no last item, and the same holds after clear
    // below.
    assertNull(queue.getLastItem());
    queue.enqueueWithPriority(message(4, 2));
    queue.clear();
    assertNull(queue.getLastItem());
  }

  @Test
  public void clonesAreIndependentOfTheirOriginals() {
    MessageRequest a = message(9, 1), b = message(4, 2);
    FixedPriorityQueue queue = new FixedPriorityQueue();
    queue.enqueueWithPriority(a);
    queue.enqueueWithPriority(b);
    // The copy holds items of its own: its last item is a different object carrying b's pCounter.
    FixedPriorityQueue copy = (FixedPriorityQueue) queue.clone();
    assertEquals(2, copy.size());
    assertNotSame(b, copy.getLastItem());
    assertEquals(b.getPCounter(), ((MessageRequest) copy.getLastItem()).getPCounter());
    FixedPriorityQueue empty = new FixedPriorityQueue();
    ((FixedPriorityQueue) empty.clone()).enqueueWithPriority(message(4, 3));
    MessageRequest c = message(4, 4);
    empty.enqueueWithPriority(c);
    assertSame(c, empty.dequeue());

    FixedPriorityDoublyLinkedQueue dqueue = new FixedPriorityDoublyLinkedQueue(10);
    dqueue.enqueueWithPriority(a, 9);
    dqueue.enqueueWithPriority(b, 4);
    FixedPriorityDoublyLinkedQueue dcopy = (FixedPriorityDoublyLinkedQueue) dqueue.clone();
    // Deleting from the copy leaves the original's links alone: a still points to b.
    assertNotSame(b, dcopy.deleteLastItem());
    assertSame(b, a.getNextPriorityQueueItem());
    // Adding to the copy changes neither the original's first and last items nor a's link to b.
    dcopy.enqueueWithPriority(message(4, 5), 4);
    assertSame(a, dqueue.getFirstItem());
    assertSame(b, dqueue.getLastItem());
    assertSame(b, a.getNextPriorityQueueItem());

    FixedPriorityDoublyLinkedQueue dempty = new FixedPriorityDoublyLinkedQueue(10);
    ((FixedPriorityDoublyLinkedQueue) dempty.clone()).enqueueWithPriority(message(4, 6), 4);
    // The message added to the clone of an empty queue does not appear under priority 4 in the
    // original.
    assertNull(dempty.getLastItem(4));
  }
}
