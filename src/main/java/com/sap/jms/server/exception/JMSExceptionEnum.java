/*
 * Defines the fixed set of server error codes as shared instances of a string-named enumeration.
 * Each server exception class takes one of these constants, passes its name to
 * ResourceAccessor.formatString for the message text and sets the same name as the JMS error code,
 * so a code and its text stay tied together.
 */
package com.sap.jms.server.exception;

/**
 * The error codes of the JMS server. The name of a code is the key of its message text.
 */
public class JMSExceptionEnum extends com.sap.jms.util.Enum {

  /**
   * Fixed so that serialized codes stay readable while the class shape is unchanged.
   */
  static final long serialVersionUID = 1L;

  /**
   * Codes run from JMS0001 to JMS0053 in declaration order; a new constant needs an unused code
   * and a matching message text, since the name doubles as the lookup key and two constants with
   * one code would share one text. The message store reports every JDBC failure with this code,
   * linking the SQLException, and uses it with a one-string argument array for a missing data
   * source, an absent stored row or a packet without payload.
   */
  public static final JMSExceptionEnum INTERNAL = new JMSExceptionEnum("JMS0001");
  public static final JMSExceptionEnum ACTIVE_SUBSCRIPTION_ON_OTHER_CONNECTION = new JMSExceptionEnum("JMS0002");
  public static final JMSExceptionEnum ADMIN_USER_NOT_FOUND = new JMSExceptionEnum("JMS0003");
  public static final JMSExceptionEnum CANNOT_CLEAR_TRANSACTION_CONTEXT = new JMSExceptionEnum("JMS0004");
  public static final JMSExceptionEnum CANNOT_COMMIT_TRANSACTION_LOG = new JMSExceptionEnum("JMS0005");
  public static final JMSExceptionEnum CANNOT_CONNECTION_CONTEXT = new JMSExceptionEnum("JMS0006");
  public static final JMSExceptionEnum CANNOT_CONSUMER_ID = new JMSExceptionEnum("JMS0007");
  public static final JMSExceptionEnum CANNOT_CREATE_TRANSACTION_CONTEXT = new JMSExceptionEnum("JMS0008");
  public static final JMSExceptionEnum CANNOT_READ_FROM_TRANSACTION_LOG = new JMSExceptionEnum("JMS0009");
  public static final JMSExceptionEnum CANNOT_REMOVE_TRANSACTION_CONTEXT = new JMSExceptionEnum("JMS0010");
  public static final JMSExceptionEnum CANNOT_RESET_TRANSACTION_CONTEXT = new JMSExceptionEnum("JMS0011");
  public static final JMSExceptionEnum CANNOT_WRITE_TO_TRANSACTION_LOG = new JMSExceptionEnum("JMS0012");
  public static final JMSExceptionEnum CHECK_SECURITY_AUTHENTICATION = new JMSExceptionEnum("JMS0013");
  public static final JMSExceptionEnum CHECK_SECURITY_PERMISSION = new JMSExceptionEnum("JMS0014");
  public static final JMSExceptionEnum CHECK_USER_LOCKED = new JMSExceptionEnum("JMS0015");
  public static final JMSExceptionEnum COMMIT_FAILED_ON_TRANSACTED_SESSION = new JMSExceptionEnum("JMS0016");
  public static final JMSExceptionEnum COMMIT_ON_NON_TRANSACTED_SESSION = new JMSExceptionEnum("JMS0017");
  public static final JMSExceptionEnum CONNECTION_SESSIONS_CLOSE = new JMSExceptionEnum("JMS0018");
  public static final JMSExceptionEnum CONNECTION_SESSIONS_STOP = new JMSExceptionEnum("JMS0019");
  public static final JMSExceptionEnum DELAYED_DURABLE_SUBSCRIBER_PENDING = new JMSExceptionEnum("JMS0020");
  public static final JMSExceptionEnum DESTINATION_CONTAINER_NO_RESPONSE = new JMSExceptionEnum("JMS0021");
  public static final JMSExceptionEnum DESTINATION_NOT_FORM_THAT_TYPE = new JMSExceptionEnum("JMS0022");
  public static final JMSExceptionEnum DISPATCHER_REQUEST_ERROR = new JMSExceptionEnum("JMS0023");
  /**
   * Thrown by handlers given a packet they cannot process; its one argument is the packet type as
   * an Integer, taken from the request or else the response, or null when the context holds
   * neither.
   */
  public static final JMSExceptionEnum ILLEGAL_PACKET = new JMSExceptionEnum("JMS0024");
  public static final JMSExceptionEnum INCORRECT_CONFIGURATION_PROPERTY = new JMSExceptionEnum("JMS0025");
  public static final JMSExceptionEnum INTERNAL_INVALID_PARAMETER = new JMSExceptionEnum("JMS0026");
  public static final JMSExceptionEnum JMS_SERVER_INSTANCE_NOT_FOUND = new JMSExceptionEnum("JMS0027");
  public static final JMSExceptionEnum LOADBALANCE_EXLUSIVE = new JMSExceptionEnum("JMS0028");
  public static final JMSExceptionEnum LOCK_OWNER_DOWN = new JMSExceptionEnum("JMS0029");
  public static final JMSExceptionEnum NOT_SUPPORTED = new JMSExceptionEnum("JMS0030");
  public static final JMSExceptionEnum NO_AGENT = new JMSExceptionEnum("JMS0031");
  public static final JMSExceptionEnum NO_JMS_SERVER_INSTANCE = new JMSExceptionEnum("JMS0032");
  public static final JMSExceptionEnum NO_MESSAGE_TO_REDELIVER = new JMSExceptionEnum("JMS0033");
  public static final JMSExceptionEnum NO_MESSAGE_TO_REMOVE = new JMSExceptionEnum("JMS0034");
  public static final JMSExceptionEnum NO_SUCH_DESTINATION = new JMSExceptionEnum("JMS0035");
  public static final JMSExceptionEnum NULL_POINTER = new JMSExceptionEnum("JMS0036");
  public static final JMSExceptionEnum PACKET_NO_INSTANCE_PACKETWITHCONSUMERID = new JMSExceptionEnum("JMS0037");
  public static final JMSExceptionEnum ROLLBACK_FAILED_ON_TRANSACTED_SESSION = new JMSExceptionEnum("JMS0038");
  public static final JMSExceptionEnum ROLLBACK_ON_NON_TRANSACTED_SESSION = new JMSExceptionEnum("JMS0039");
  public static final JMSExceptionEnum SECURITY_RESOURCES_EXCEPTION = new JMSExceptionEnum("JMS0040");
  public static final JMSExceptionEnum SELECTOR_EXCEPTION = new JMSExceptionEnum("JMS0041");
  public static final JMSExceptionEnum SESSION_CONSUMERS_CLOSE = new JMSExceptionEnum("JMS0042");
  public static final JMSExceptionEnum SESSION_CONSUMERS_STOP = new JMSExceptionEnum("JMS0043");
  public static final JMSExceptionEnum SESSION_CONTAINER_NO_RESPONSE = new JMSExceptionEnum("JMS0044");
  public static final JMSExceptionEnum SUBSCRIPTION_ALREADY_ACTIVE = new JMSExceptionEnum("JMS0045");
  public static final JMSExceptionEnum SUBSCRIPTION_NOT_FOUND = new JMSExceptionEnum("JMS0046");
  public static final JMSExceptionEnum SUBSCRIPTION_SESSION_NOT_READY = new JMSExceptionEnum("JMS0047");
  public static final JMSExceptionEnum TEMPORARY_CONSUMER_FROM_OTHER_CONNECTION = new JMSExceptionEnum("JMS0048");
  public static final JMSExceptionEnum TEMPORARY_DESTINATION_CLOSE = new JMSExceptionEnum("JMS0049");
  public static final JMSExceptionEnum TEMPORARY_DESTINATION_USE = new JMSExceptionEnum("JMS0050");
  public static final JMSExceptionEnum THREAD_INTERRUPTED = new JMSExceptionEnum("JMS0051");
  public static final JMSExceptionEnum UNKNOWN_DESTINATION_ID = new JMSExceptionEnum("JMS0052");
  /**
   * Last code in the sequence; the next one added would continue the numbering.
   */
  public static final JMSExceptionEnum UNKNOWN_DESTINATION_NAME = new JMSExceptionEnum("JMS0053");

  /**
   * Protected, so only this class, its package and subclasses can create codes.
   */
  protected JMSExceptionEnum(String name) {
    super(name);
  }
}
