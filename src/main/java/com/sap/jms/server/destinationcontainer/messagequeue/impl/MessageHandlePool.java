/*
 * Pool of message handles starting at 16 entries. It acts as its own instance creator, so new
 * entries are fresh MessageHandleImpl objects.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

import com.sap.engine.lib.util.base.ListPool;
import com.sap.engine.lib.util.base.ListPoolInstanceCreator;
import com.sap.engine.lib.util.base.NextItem;

public class MessageHandlePool extends ListPool implements ListPoolInstanceCreator
{
  public static final int POOL_INITIAL_SIZE = 16;
  
  public MessageHandlePool() {
    super(POOL_INITIAL_SIZE);
  }

  public NextItem newInstance() {
    return new MessageHandleImpl();
  }
}
