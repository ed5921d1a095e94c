/*
 * Holds an int-keyed context's link to its owning session. The link can be set by the
 * three-argument constructor, by initialize or by setSessionContext, and each of them overwrites
 * the same field. close only drops the link and does not tell the session.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.jms.server.context.impl.BaseContextImpl;
import com.sap.jms.server.sessioncontainer.context.BaseWithSessionContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

public class BaseWithSessionContextImpl extends BaseContextImpl implements BaseWithSessionContext {

    private SessionContext m_session_context = null;
    
    protected BaseWithSessionContextImpl() {
    }
    
    protected BaseWithSessionContextImpl(int id) {
        super(id);
    }
    
    protected BaseWithSessionContextImpl(int id, SessionContext session_context) {
        super(id);
        m_session_context = session_context;
    }
    
    
    /**
     * After this, getSessionContext returns null until initialize or setSessionContext sets the
     * link again.
     */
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
