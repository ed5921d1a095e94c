/*
 * Binds a BaseContextLong context to the session that owns it, through a getter and setter.
 */
package com.sap.jms.server.sessioncontainer.context;

import com.sap.jms.server.context.BaseContextLong;

/**
 * Variant of BaseWithSessionContext based on BaseContextLong.
 */
public interface BaseWithSessionContextLong extends BaseContextLong {

    public SessionContext getSessionContext();
    public void setSessionContext(SessionContext session_context);
}
