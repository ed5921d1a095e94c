/*
 * Base class for contexts identified by a long ID, which is fixed once in the constructor; close
 * does nothing here, so subclasses that own resources must override it.
 */
package com.sap.jms.server.context.impl;

import com.sap.jms.server.context.BaseContextLong;

import javax.jms.JMSException;

public class BaseContextLongImpl extends RootContextImpl
    implements BaseContextLong {

    // Fields ////////////////////////////////////////////

    protected long m_id;

    // Constructors //////////////////////////////////////

    protected BaseContextLongImpl(long id) {
        m_id = id;
    }

    // Interface implementation //////////////////////////

    public long getID() {
        return m_id;
    }

    public void close() throws JMSException {
    }

}
