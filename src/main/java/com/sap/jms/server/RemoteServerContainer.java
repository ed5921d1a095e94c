package com.sap.jms.server;

import java.rmi.Remote;

import javax.jms.JMSException;

/**
 * Remote view of the JMS server container, reachable through a P4 stub.
 */
public interface RemoteServerContainer extends Remote {

    /**
     * Returns the {@link JMSServerInstance} for the given instance name.
     */
    JMSServerInstance getJMSServerInstance(String instance);
    
    /**
     * Failures are reported to the caller as JMSException.
     */
    void startJMSServerInstance(String server) throws JMSException;
    
    void stopJMSServerInstance(String server) throws JMSException;
	
}
