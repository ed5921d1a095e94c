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

	private ConfigurationHandlerFactory configurationHandlerFactory;

	private int dispatcherClusterId;

	private String dispatcherHost;

	private ManagementListener managementListener;

	public JMSRemoteSecurity(ConfigurationHandlerFactory factory, int dispatcherClusterId, String dispatcherHost)
		throws JMSException {
		if (factory == null) {
			throw new JMSException("No configuration store for the remote security of dispatcher " + dispatcherClusterId);
		}
		this.configurationHandlerFactory = factory;
		this.dispatcherClusterId = dispatcherClusterId;
		this.dispatcherHost = dispatcherHost;
	}

	public void registerManagementListener(ManagementListener listener) {
		managementListener = listener;
	}

	public void initConnectionPort(ConfigurationHandlerFactory factory) {
		configurationHandlerFactory = factory;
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
