/*
 * Links a long-keyed context to its owning session. The field has package access, so the common,
 * browser and consumer contexts in this package read it directly to call back into the session. It
 * is null until initialize, setSessionContext or the two-argument constructor sets it, and close
 * sets it back to null.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.impl.BaseContextLongImpl;
import com.sap.jms.server.sessioncontainer.context.BaseWithSessionContextLong;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

public class BaseWithSessionContextLongImpl extends BaseContextLongImpl implements BaseWithSessionContextLong {

    SessionContext m_session_context = null;

    protected BaseWithSessionContextLongImpl(long id) {
        super(id);
    }

    protected BaseWithSessionContextLongImpl(long id, SessionContext session_context) {
        super(id);
        m_session_context = session_context;
    }

    public void close() throws JMSException {
        m_session_context = null;
    }

    public void initialize(SessionContext session_context) throws JMSException {
        m_session_context = session_context;
    }

    public SessionContext getSessionContext() {
        return m_session_context;
    }

    public void setSessionContext(SessionContext session_context) {
        m_session_context = session_context;
    }

}
