/*
 * Server-side view of one JMS session: lifecycle control, its connection and transaction, and a
 * registry of producer, consumer and browser contexts keyed by long ID with a count per kind.
 */
package com.sap.jms.server.sessioncontainer.context;

import com.sap.jms.server.context.BaseContext;
import com.sap.jms.server.context.ConnectionContext;

import javax.jms.JMSException;

/**
 * Context of a JMS Session in the Session Container
 */
public interface SessionContext extends BaseContext {
	/**
	 * Session mode codes, with transacted sessions coded as 0 beside the three JMS acknowledge
	 * modes.
	 */
	public final static byte MODE_TRANSACTED			       = 0;  
	public final static byte MODE_AUTO_ACKNOWLEDGE		       = 1;  
	public final static byte MODE_CLIENT_ACKNOWLEDGE   		   = 2;
	public final static byte MODE_DUPS_OK_ACKNOWLEDGE 		   = 3;


    public void initialize(TransactionContext transaction_context);
	public void start() throws JMSException;
	public void stop() throws JMSException;
	public void resume() throws JMSException;
	public void suspend() throws JMSException;
    public void reset() throws JMSException;
    
    public ConnectionContext getConnectionContext();
    public TransactionContext getTransactionContext();
	public boolean isTransacted();
	
	public void registerContext(CommonContext context) throws JMSException;
	/**
	 * Returns the common context type, so callers tell producer, consumer and browser apart by
	 * their interface.
	 */
	public CommonContext getContext(long id);
	public void unregisterContext(long id) throws JMSException;
	public void unregisterContext(long id, int flags) throws JMSException;
    
	public int getNumProducers();
	public int getNumConsumers();
	public int getNumBrowsers();
	
}
