/*
 * Decides per message whether it passes a no-local check, using one of three modes fixed at
 * construction. initAction picks the mode from the flag and the IDs, and matches dispatches on it.
 * With the flag off every message passes; in durable mode a message whose durable-subscriber map
 * holds this subscriber ID is rejected; in non-durable mode a message from the same connection ID
 * is rejected.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketWithConnectionIDAndSessionIDImpl;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public class LocalMessageSelector
{
  private static final Location tracer = Location.getLocation("com.sap.jms.server.destinationcontainer.messagequeue.selector.LocalMessageSelector");
  
  private static final Category logger = Category.getCategory("/System/Server");

    /**
     * ALWAYS lets every message pass, DURABLE checks the subscriber ID and NON_DURABLE checks the
     * connection ID.
     */
    private static final int ALWAYS = 1;
    private static final int DURABLE = 2;
    private static final int NON_DURABLE = 3;

    private int m_action = ALWAYS;
    private int m_subscriberID = 0;
    private long m_connectionID = 0;
    private boolean m_isNoLocal = false;

    public LocalMessageSelector(long connectionID, int subscriberID, boolean isNoLocal) {
        this.m_connectionID = connectionID;
        this.m_subscriberID = subscriberID;
        this.m_isNoLocal = isNoLocal;
        initAction();
    }
    public LocalMessageSelector(long connectionID, boolean isNoLocal) {
        this.m_connectionID = connectionID;
        this.m_isNoLocal = isNoLocal;
        initAction();
    }
    public LocalMessageSelector(int subscriberID, boolean isNoLocal) {
        this.m_subscriberID = subscriberID;
        this.m_isNoLocal = isNoLocal;
        initAction();
    }

    /**
     * Zero counts as an unset ID, and the subscriber ID wins over the connection ID, e.g.
     * isNoLocal true with subscriberID 5 and connectionID 7 gives DURABLE; with both IDs zero the
     * mode stays ALWAYS.
     */
    private void initAction() {
        // no local
        if (!m_isNoLocal) return;
        // durable
        if (m_subscriberID != 0) {
            m_action = DURABLE;
            return;
        }
        // non durable
        if (m_connectionID != 0) {
            m_action = NON_DURABLE;
            return;
        }
    }

    public boolean matches(MessageRequest message) {
        switch (m_action) {
            case ALWAYS : {
                return true;
            }
            case DURABLE : {
                return matchDurable(message);
            }
            case NON_DURABLE : {
                return matchNonDurable(message);
            }
        }
        return true;
    }

    private boolean matchNonDurable(MessageRequest message) {
        try {
            // The message must be a PacketWithConnectionIDAndSessionIDImpl, otherwise the cast
            // throws ClassCastException.
            return ((PacketWithConnectionIDAndSessionIDImpl)message).getConnectionID() != m_connectionID;
        }
        catch (BufferUnderflowException e) {
            // When the connection ID cannot be read, a warning is logged and the message passes.
            logger.warningT(tracer, "matchNonDurable", "BufferUnderflowException was thrown " + e.toString());
            return true;
        }
    }

    private boolean matchDurable(MessageRequest message) {
        HashMapIntInt durableSubscribers = message.getDurableSubscribers();
        // Without a durable-subscriber map there is nothing to exclude, so the message passes.
        if (durableSubscribers == null) return true;
        return  !durableSubscribers.containsKey(m_subscriberID);
    }
}
