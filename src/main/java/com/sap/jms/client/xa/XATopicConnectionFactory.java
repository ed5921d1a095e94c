/*
 * Adds the XA topic connection methods to the topic connection factory the server binds, keeping
 * the same hosts, ports and instance settings; like the other create methods of its base classes,
 * both throw a JMSException with the NO_CLIENT message.
 */
package com.sap.jms.client.xa;

import com.sap.jms.client.connection.TopicConnectionFactory;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

/**
 * XA topic connection factory bound into the naming service by the server.
 */
public class XATopicConnectionFactory extends TopicConnectionFactory implements javax.jms.XATopicConnectionFactory {

  static final long serialVersionUID = 1L;

  public XATopicConnectionFactory(String[] hosts, int[] ports, String instanceName, String clientID,
      String lookupName, String systemID, String hardwareID) {
    super(hosts, ports, instanceName, clientID, lookupName, systemID, hardwareID);
  }

  public XATopicConnection createXATopicConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  /**
   * The user and password are never read.
   */
  public XATopicConnection createXATopicConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }
}
