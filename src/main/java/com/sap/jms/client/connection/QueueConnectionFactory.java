/*
 * Carries the hosts, client ports and instance settings of a queue connection factory into the
 * naming service; neither queue connection method opens anything, each throws a JMSException with
 * the NO_CLIENT message.
 */
package com.sap.jms.client.connection;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * Queue connection factory bound into the naming service by the server.
 */
public class QueueConnectionFactory extends BaseConnectionFactory implements javax.jms.QueueConnectionFactory {

  static final long serialVersionUID = 1L;

  public QueueConnectionFactory(String[] hosts, int[] ports, String instanceName, String clientID,
      String lookupName, String systemID, String hardwareID) {
    super(hosts, ports, instanceName, clientID, lookupName, systemID, hardwareID);
  }

  public QueueConnection createQueueConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  /**
   * The user and password are never read.
   */
  public QueueConnection createQueueConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }
}
