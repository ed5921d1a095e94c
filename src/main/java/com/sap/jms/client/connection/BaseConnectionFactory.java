package com.sap.jms.client.connection;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;

/**
 * The state of a connection factory that the server binds into the naming service: the hosts
 * and client ports of the dispatchers and the server instance it connects to. Connections are
 * made by the client library, which is not part of the server, so the methods that create them
 * throw.
 */
public abstract class BaseConnectionFactory implements javax.jms.ConnectionFactory, Serializable {

  static final long serialVersionUID = 1L;

  protected static final String NO_CLIENT = "The JMS client library is not part of the JMS server";

  protected String[] hosts;
  protected int[] ports;
  protected String instanceName;
  protected String clientID;
  protected String lookupName;
  protected String systemID;
  protected String hardwareID;

  protected BaseConnectionFactory(String[] hosts, int[] ports, String instanceName, String clientID,
      String lookupName, String systemID, String hardwareID) {
    this.hosts = hosts;
    this.ports = ports;
    this.instanceName = instanceName;
    this.clientID = clientID;
    this.lookupName = lookupName;
    this.systemID = systemID;
    this.hardwareID = hardwareID;
  }

  public Connection createConnection() throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  public Connection createConnection(String user, String password) throws JMSException {
    throw new JMSException(NO_CLIENT);
  }

  public JMSContext createContext() {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  public JMSContext createContext(String user, String password) {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  public JMSContext createContext(String user, String password, int sessionMode) {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  public JMSContext createContext(int sessionMode) {
    throw new JMSRuntimeException(NO_CLIENT);
  }

  /**
   * For the XA factories, which take it from their queue or topic base.
   */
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
}
