/*
 * Gives each client packet a one-byte type code. PacketImpl reads the code from the header, and
 * PacketTypesImpl.getName turns it into a trace name, or into "Packet(code)" when no class has
 * registered one. Codes sit in blocks by area, with gaps between the blocks, and as bytes they
 * must stay within -128 to 127.
 */
package com.sap.jms.protocol;

/**
 * Type codes of the client protocol, the byte at header offset 4. Positive codes are messages,
 * negative codes requests and responses (a response is its request's code minus one). The server
 * codes in com.sap.jms.server.protocol.PacketTypes share this byte space.
 */
public interface PacketTypes {
  // messages
  public static final byte BYTES_MESSAGE                      = 1;
  public static final byte TEXT_MESSAGE                       = 2;
  public static final byte STREAM_MESSAGE                     = 3;
  public static final byte MAP_MESSAGE                        = 4;
  public static final byte OBJECT_MESSAGE                     = 5;
  public static final byte GENERIC_MESSAGE                    = 6;

  // connection
  public static final byte CONNECTION_CLOSE_REQUEST           = -1;
  /**
   * Worked pairing: CONNECTION_CLOSE_REQUEST is -1, so its response is -1 - 1 = -2. The start pair
   * likewise uses -7 and -8.
   */
  public static final byte CONNECTION_CLOSE_RESPONSE          = -2;
  public static final byte CONNECTION_CREATE_REQUEST          = -3;
  public static final byte CONNECTION_CREATE_RESPONSE         = -4;
  public static final byte CONNECTION_STOP_REQUEST            = -5;
  public static final byte CONNECTION_STOP_RESPONSE           = -6;
  public static final byte CONNECTION_START_REQUEST           = -7;
  public static final byte CONNECTION_START_RESPONSE          = -8;

  // session
  public static final byte SESSION_CREATE_REQUEST             = -17;
  /**
   * The session block starts at -17. The codes -9 to -16 are not declared here, so connection and
   * session codes keep apart.
   */
  public static final byte SESSION_CREATE_RESPONSE            = -18;
  public static final byte SESSION_CLOSE_REQUEST              = -19;
  public static final byte SESSION_CLOSE_RESPONSE             = -20;
  public static final byte SESSION_COMMIT_REQUEST             = -21;
  public static final byte SESSION_COMMIT_RESPONSE            = -22;
  public static final byte SESSION_ROLLBACK_REQUEST           = -23;
  public static final byte SESSION_ROLLBACK_RESPONSE          = -24;
  public static final byte SESSION_RECOVER_REQUEST            = -25;
  public static final byte SESSION_RECOVER_RESPONSE           = -26;
  public static final byte SESSION_START_REQUEST              = -27;
  public static final byte SESSION_START_RESPONSE             = -28;
  public static final byte SESSION_STOP_REQUEST               = -29;
  public static final byte SESSION_STOP_RESPONSE              = -30;

  // consumers, producers and browsers
  public static final byte CONSUMER_CREATE_REQUEST            = -33;
  public static final byte CONSUMER_CREATE_RESPONSE           = -34;
  public static final byte CONSUMER_CLOSE_REQUEST             = -35;
  public static final byte CONSUMER_CLOSE_RESPONSE            = -36;
  public static final byte PRODUCER_CREATE_REQUEST            = -37;
  public static final byte PRODUCER_CREATE_RESPONSE           = -38;
  public static final byte PRODUCER_CLOSE_REQUEST             = -39;
  public static final byte PRODUCER_CLOSE_RESPONSE            = -40;
  /**
   * Browser codes start at -42. No -41 constant is declared, so the producer pair ends at -39 and
   * -40 and the browsers follow from -42.
   */
  public static final byte QUEUE_BROWSER_CREATE_REQUEST       = -42;
  public static final byte QUEUE_BROWSER_CREATE_RESPONSE      = -43;
  public static final byte QUEUE_BROWSER_CLOSE_REQUEST        = -44;
  /**
   * QUEUE_BROWSER_CLOSE_REQUEST at -44 has no response constant here. No -45 is declared, so the
   * enumeration pair starts at -46 with its response at -47.
   */
  public static final byte QUEUE_BROWSER_ENUMERATION_REQUEST  = -46;
  public static final byte QUEUE_BROWSER_ENUMERATION_RESPONSE = -47;
  /**
   * The consumer refresh pair sits at the end of this block, after the browser codes, even though
   * it belongs to consumers.
   */
  public static final byte CONSUMER_REFRESH_REQUEST           = -48;
  public static final byte CONSUMER_REFRESH_RESPONSE          = -49;

  // acknowledgement and subscriptions
  public static final byte MESSAGE_ACKNOWLEDGE_REQUEST        = -80;
  public static final byte MESSAGE_ACKNOWLEDGE_RESPONSE       = -81;
  public static final byte SUBSCRIPTION_REMOVE_REQUEST        = -82;
  public static final byte SUBSCRIPTION_REMOVE_RESPONSE       = -83;

  // destinations
  public static final byte DESTINATION_CREATE_REQUEST         = -97;
  public static final byte DESTINATION_CREATE_RESPONSE        = -98;
  public static final byte DESTINATION_DELETE_REQUEST         = -99;
  public static final byte DESTINATION_DELETE_RESPONSE        = -100;
  public static final byte DESTINATION_NAME_REQUEST           = -101;
  public static final byte DESTINATION_NAME_RESPONSE          = -102;

  /**
   * The delivery start pair takes -103 and -104, the next pair after the destination codes.
   */
  public static final byte START_MESSAGE_DELIVERY_REQUEST     = -103;
  public static final byte START_MESSAGE_DELIVERY_RESPONSE    = -104;

  // answer to a produced message
  public static final byte MESSAGE_RESPONSE                   = -107;

  /**
   * This code and MESSAGE_RESPONSE (-107) have no request constant one above them. -111 and -106
   * are not declared here, so the request and response pairing does not cover these two codes.
   */
  public static final byte SERVER_EXCEPTION_RESPONSE          = -112;
}
