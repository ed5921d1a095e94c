/*
 * Joins message iteration and message ID iteration into one iterator type, adding no members.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.impl;

public interface CombinedMessagesForwardIterator extends MessagesForwardIterator, MessageIDForwardIterator {

}
