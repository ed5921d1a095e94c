package com.sap.jms.server.sessioncontainer.context;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;

/**
 * Service Context interface for the Session Container
 */
public interface ServiceContext extends BaseServiceContext {
	
    /**
     * Adds the session container's transaction log to the base services.
     */
    public TransactionLog getTransactionLog();
}
