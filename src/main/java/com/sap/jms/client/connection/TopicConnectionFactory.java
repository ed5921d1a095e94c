/*
 * Carries the hosts, client ports and instance settings of a topic connection factory into the
 * naming service; neither topic connection method opens anything, each throws a JMSException with
 * the NO_CLIENT message.
 */
package com.sap.jms.client.connection;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

/**
 * Topic connection factory bound into the naming service by the server.
 */
public class TopicConnectionFactory extends BaseConnectionFactory implements javax.jms.TopicConnectionFactory {

  static final long serialVersionUID = 1L;

  public TopicConnectionFactory(String[] hosts, int[] ports, String instanceName, String clientID,
      String lookupName, String systemID, String hardwareID) {
    super(hosts, ports, instanceName, clientID, lookupName, systemID, hardwareID);
  }

  public TopicConnection createTopicConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  /**
   * The user and password are never read.
   */
  public TopicConnection createTopicConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }
}
