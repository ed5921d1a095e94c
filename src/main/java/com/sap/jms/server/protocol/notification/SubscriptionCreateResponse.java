package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.protocol.PacketWithConnectionIDImpl;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

/**
 * Response packet carrying the id of a newly created subscription.
 */

public class SubscriptionCreateResponse extends PacketWithConnectionIDImpl
        implements PacketTypes {
    /**
     * Packet type
     */
    public static final byte TYPE_ID = SUBSCRIPTION_CREATE_RESPONSE;
    static {
        // Runs once when the class is loaded, so the type name for -124 is registered only after
        // this class has been initialized.
        PacketTypesImpl.PACKET_NAMES.put(TYPE_ID,
                "SubscriptionCreateResponse");
    }

    /**
     * The subscriber id.
     */
    static final int POS_SUBSCRIBER_ID = 8;

    /**
     * Size of this object piece
     */
    final static int SIZE = 12;

    /**
     * Constructor
     */
    public SubscriptionCreateResponse() {
        // nop
    }

    /**
     * @param subscriber_id
     */
    public SubscriptionCreateResponse(int subscriber_id) throws JMSException {
        // SIZE 12 is the 4-byte subscriber id at offset 8 plus the 8 bytes before it.
        // POS_SUBSCRIBER_ID + 4 must stay within SIZE, and the buffer must be allocated before the
        // field is written.
        allocate(TYPE_ID, SIZE);
        setInt(POS_SUBSCRIBER_ID, subscriber_id);
    }

    /**
     * Constructor
     * @param buff
     * @param off
     * @param len
     */
    public SubscriptionCreateResponse(byte buff[], int off, int len) {
        super(buff, off, len);
    }

    /**
     * Get subscriber id
     * @return subscriber id
     */
    public final int getSubscriberID() throws BufferUnderflowException {
        return getInt(POS_SUBSCRIBER_ID);
    }

    /**
     * set subscriber id
     */
    public void setSubscriberID(int subscriber_id) throws BufferOverflowException {
        setInt(POS_SUBSCRIBER_ID, subscriber_id);
    }

}
