/*
 * Base class for contexts identified by an int ID, which the constructor fixes and getID returns;
 * initialize and close do nothing here, so subclasses that need setup or cleanup must override
 * them.
 */
package com.sap.jms.server.context.impl;

import com.sap.jms.server.context.BaseContext;

import javax.jms.JMSException;

public class BaseContextImpl extends RootContextImpl
    implements BaseContext {

    // Fields ////////////////////////////////////////////

    protected int m_id;

    // Constructors //////////////////////////////////////

    protected BaseContextImpl() {
    }

    /**
     * The no-argument constructor leaves m_id at its default of 0.
     */
    protected BaseContextImpl(int id) {
        m_id = id;
    }

    // Interface implementation //////////////////////////

    public int getID() {
        return m_id;
    }

    public void initialize() {
    }

    public void close() throws JMSException {
    }

}
