package com.sap.jms.client.xa;

import com.sap.jms.client.connection.QueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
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

  public XAConnection createXAConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  public XAConnection createXAConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  public XAJMSContext createXAContext() {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  public XAJMSContext createXAContext(String user, String password) {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  public XAQueueConnection createXAQueueConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  public XAQueueConnection createXAQueueConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }
}
