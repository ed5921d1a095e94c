/*
 * Declares a per-transaction log: a context is made from a transaction id, MSG and ACK packets are
 * stored into it, read back and committed one at a time, and a commit state from the STATE_
 * constants can be set on it.
 */
package com.sap.jms.server.sessioncontainer.transactionlog;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.MessageAcknowledgeRequest;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.sessioncontainer.context.TransactionContext;

import javax.jms.JMSException;

public interface TransactionLog {
        //packet types
	public static final byte MSG = 1;
	public static final byte ACK = 2;

	//commit states
	public static final byte STATE_INITIAL = 0;
	public static final byte STATE_PENDING = 1;
	public static final byte STATE_COMMIT = 2;
	public static final byte STATE_ROLLBACK = 3;

	/**
	 * In the file implementation below this only names a file from tx_id; nothing is written until
	 * the first store or state change.
	 */
	TransactionContext create(int tx_id) throws JMSException;
	
	void setCommitState(TransactionContext tx_context, byte state) throws Exception;

	void reset(TransactionContext tx_context) throws JMSException;
	
	void clear(TransactionContext tx_context) throws JMSException;
	
	void remove(TransactionContext tx_context) throws JMSException;


        void store(TransactionContext tx_context, byte type, Packet packet) throws JMSException;

        MessageRequest readMessage(TransactionContext tx_context) throws JMSException;
	
	/**
	 * In the file implementation the message argument is not consulted; the record marked is the
	 * one found by the preceding readMessage.
	 */
	void commitMessage(TransactionContext tx_context, MessageRequest message) throws JMSException;
	
	MessageAcknowledgeRequest readAcknowledgement(TransactionContext tx_context) throws JMSException;
	
	void commitAcknowledgement(TransactionContext tx_context, MessageAcknowledgeRequest acknowledgement) throws JMSException;
}
