package com.sap.jms.server.destinationcontainer.messagequeue;

/**
 * Registered through ConsumerView.registerStateListener; unregisterStateListener takes no
 * argument, so a view holds at most one listener.
 */
public interface QueueNotEmptyStateListener {
 
  /**
   * Called when the queue changes to the not-empty state.
   */
  public void stateChangedToNotEmpty();
  
}
