/*
 * Checks that a message selector compiles its expression and evaluates it against one message
 * built per test from name and value pairs. Each assertion runs one expression through matches,
 * and the same message is reused across them. Matching expressions hold true for that message; the
 * others fail because a clause is false or reads an unset property. A selector that does not
 * compile throws from the matches call itself.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.server.protocol.message.MessageRequest;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.junit.Test;

/**
 * A message selector compiles its expression and evaluates it against the properties and
 * header fields of a message.
 */
public class SelectorTest {

  private static boolean matches(String selector, MessageRequest message) throws JMSException {
    // A new selector is compiled on every call, so one assertion cannot affect the next.
    return new MessageSelector(null, selector).matches(message);
  }

  /** A message with the given property names and values, in pairs. */
  private static MessageRequest message(Object... namesAndValues) throws JMSException {
    MessageRequest message = new MessageRequest((byte) 6, 0, 1);
    HashMapObjectObject properties = new HashMapObjectObject();
    // Expects an even number of arguments, with a name at each even index and its value right
    // after it.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      properties.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    message.setMessageProperties(properties);
    return message;
  }

  @Test
  public void selectorsMatchMessageProperties() throws JMSException {
    MessageRequest message = message("color", "red", "weight", new Integer(7), "name", "abcd");
    message.setJMSPriority(7);

    assertTrue(matches("color = 'red' AND weight > 5", message));
    // Red is neither blue nor green, and priority 7 is not below 4, so both sides are false.
    assertFalse(matches("color IN ('blue', 'green') OR JMSPriority < 4", message));
    // 'abcd' is a, any one character, c, then anything; weight 7 lies outside 1 to 6, so the NOT
    // holds.
    assertTrue(matches("name LIKE 'a_c%' AND NOT (weight BETWEEN 1 AND 6)", message));
    // size is never set, so IS NULL holds; 7 times 2 is 14.
    assertTrue(matches("size IS NULL AND weight * 2 = 14", message));
    assertTrue(matches("", message));

    try {
      // The right operand is missing, so compiling throws InvalidSelectorException, caught below;
      // reaching fail means it compiled.
      matches("color = ", message);
      fail("an incomplete selector must not compile");
    } catch (InvalidSelectorException expected) {
    }
  }

  @Test
  public void literalsAreReadAsWritten() throws JMSException {
    MessageRequest message = message("name", "a'b'c", "weight", new Integer(30), "mask", new Integer(31));

    // Each doubled quote inside a literal stands for one quote, so the literal reads a'b'c.
    assertTrue(matches("name = 'a''b''c'", message));
    // Hex digits are read in either case: 0x1e is 30, and 0x1F below is 31.
    assertTrue(matches("weight = 0x1e", message));
    assertTrue(matches("mask = 0x1F", message));
    assertTrue(matches("'a' <> 'b'", message));
  }

  @Test
  public void expressionsEvaluateAsWritten() throws JMSException {
    MessageRequest message = message("color", "red", "name", "ababa", "a", new Integer(1), "b", new Integer(2));

    // size is unset, so size > 3 is unknown and the AND does not match.
    assertFalse(matches("color = 'red' AND size > 3", message));
    assertTrue(matches("name LIKE '%aba'", message));
    // a + b is 3, and negating it gives -3; a * b below is 2, negated -2.
    assertTrue(matches("-(a + b) = -3", message));
    assertTrue(matches("-(a * b) = -2", message));
    assertFalse(matches("a * 2 <> 2", message));
    assertTrue(matches("'red' = color", message));
    // With size unset, both comparisons are unknown, so their OR does not match either.
    assertFalse(matches("a <> size OR size <> a", message));
  }
}
