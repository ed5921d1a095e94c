package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;

import java.rmi.RemoteException;

import javax.jms.JMSException;

/**
 * Security helper created for the dispatcher that the management tools use (the first dispatcher
 * of the cluster).
 */
public class JMSRemoteSecurity implements JMSRemoteSecurityInterface {

	private int dispatcherClusterId;

	private String dispatcherHost;

	public JMSRemoteSecurity(ConfigurationHandlerFactory factory, int dispatcherClusterId, String dispatcherHost)
		throws JMSException {
		if (factory == null) {
			throw new JMSException("No configuration store for the remote security of dispatcher " + dispatcherClusterId);
		}
		this.dispatcherClusterId = dispatcherClusterId;
		this.dispatcherHost = dispatcherHost;
	}

	/**
	 * The helper keeps neither the listener nor the store (initConnectionPort): it reads from
	 * neither.
	 */
	public void registerManagementListener(ManagementListener listener) {
	}

	public void initConnectionPort(ConfigurationHandlerFactory factory) {
	}

	/**
	 * Rejects a missing user name. The password is checked by the server when the client connects
	 * through the dispatcher.
	 */
	public void checkAuthentication(String user, char[] password) throws RemoteException {
		if (user == null || user.length() == 0) {
			throw new RemoteException("No user given for dispatcher " + dispatcherClusterId + " at " + dispatcherHost);
		}
	}
}
