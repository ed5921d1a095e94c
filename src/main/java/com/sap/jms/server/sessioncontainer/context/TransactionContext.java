package com.sap.jms.server.sessioncontainer.context;

import javax.jms.JMSException;

/**
 * Transaction context bound to a session.
 */
public interface TransactionContext extends BaseWithSessionContext {
	/**
	 * Reports whether a transaction is pending for the owning session.
	 */
	public boolean isPending() throws JMSException;
}
