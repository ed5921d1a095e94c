/*
 * Adds server-only packet type codes to the inherited base set. PacketFactoryImpl uses each code
 * as a key in packet_classes to pick the class for that packet.
 */
package com.sap.jms.server.protocol;

public interface PacketTypes extends com.sap.jms.protocol.PacketTypes {
    // request and response types
    // agent specific requests 
    public static final byte CONNECTION_ABORT_REQUEST            = -9;    
    public static final byte AGENT_REMOVE_REQUEST                = -115;
    public static final byte AGENT_REMOVE_RESPONSE               = -116;
    public static final byte AGENT_SET_CONSUMER_STATE_REQUEST    = -117; 
    public static final byte AGENT_SET_CONSUMER_STATE_RESPONSE   = -118;
    public static final byte AGENT_ACKNOWLEDGE_REQUEST           = -119;
    public static final byte AGENT_ACKNOWLEDGE_RESPONSE          = -120; 
    public static final byte AGENT_SUBSCRIPTIONS_REMOVE_REQUEST  = -121; 
    public static final byte AGENT_RECOVER_REQUEST               = -122;
    public static final byte AGENT_RECOVER_RESPONSE              = -123; 
    
    /**
     * Every code must differ from the others here and from the inherited ones. A repeated key
     * would make a later put in the factory constructors replace an earlier class.
     */
    public static final byte INSTANCE_JOIN_REQUEST               = -127;    
    public static final byte INSTANCE_LOSS_REQUEST               = -126;    
    
    public static final byte SUBSCRIPTION_CREATE_REQUEST         = -125;
    public static final byte SUBSCRIPTION_CREATE_RESPONSE        = -124; 
    
    public static final byte INTERNAL_MESSAGE_RESPONSE           = -105;
}
