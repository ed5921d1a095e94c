/*
 * Contract for matching message items against a selector that is set from its source text,
 * optionally together with an extra message string.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.jms.server.destinationcontainer.messagequeue.MessageItem;

public interface SelectorModule
{
  public void setSelector(String newSelectorSource);

  public boolean isMatching(MessageItem item);

  public boolean isMatching(String message, MessageItem item);
}
