package com.sap.jms.server.sessioncontainer.context;

import com.sap.jms.server.context.BaseContext;

/**
 * Base context interface for session container objects bound to a specific session.
 */
public interface BaseWithSessionContext extends BaseContext {

    /**
     * Same session binding as BaseWithSessionContextLong, but built on BaseContext.
     */
    public SessionContext getSessionContext();
    public void setSessionContext(SessionContext session_context);
}
