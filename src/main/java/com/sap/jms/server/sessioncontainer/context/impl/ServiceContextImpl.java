package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.impl.BaseServiceContextImpl;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;

/**
 * Adds the transaction log to the base service context. The session casts its service context to
 * the ServiceContext interface to remove its transaction on close.
 */
public class ServiceContextImpl extends BaseServiceContextImpl implements ServiceContext {

    TransactionLog m_transaction_log;
    
    public ServiceContextImpl(BaseServiceContext context, TransactionLog transaction_log) {
        super(context);
        m_transaction_log = transaction_log;
    }
    
    public TransactionLog getTransactionLog() {
        return m_transaction_log;
    }

}
