/*
 * Adds the XA queue connection methods to the queue connection factory the server binds, keeping
 * the same hosts, ports and instance settings; like the other create methods of its base classes,
 * both throw a JMSException with the NO_CLIENT message.
 */
package com.sap.jms.client.xa;

import com.sap.jms.client.connection.QueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

/**
 * XA queue connection factory bound into the naming service by the server.
 */
public class XAQueueConnectionFactory extends QueueConnectionFactory implements javax.jms.XAQueueConnectionFactory {

  static final long serialVersionUID = 1L;

  public XAQueueConnectionFactory(String[] hosts, int[] ports, String instanceName, String clientID,
      String lookupName, String systemID, String hardwareID) {
    super(hosts, ports, instanceName, clientID, lookupName, systemID, hardwareID);
  }

  public XAQueueConnection createXAQueueConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  /**
   * The user and password are never read.
   */
  public XAQueueConnection createXAQueueConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }
}
