package com.sap.jms.server.exception;

/**
 * Failure to send a packet to another cluster node or to a dispatcher; it carries the message of
 * the failure it links.
 */
public class JMSServerCommunicationException extends JMSServerException {

  static final long serialVersionUID = 1L;

  public JMSServerCommunicationException(Exception linked) {
    super(linked.getMessage(), null, linked);
  }
}
