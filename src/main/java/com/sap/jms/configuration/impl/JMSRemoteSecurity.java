package com.sap.jms.configuration.impl;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.server.service.impl.SecurityServiceImpl;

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
	 * Checks the user against the host's user store as the server does when a client connects:
	 * the user is known, the password is right and the user is not locked.
	 */
	public void checkAuthentication(String user, char[] password) throws RemoteException {
		try {
			new SecurityServiceImpl(null).checkAuthentication(user, password == null ? null : new String(password));
		} catch (JMSException e) {
			throw new RemoteException("User " + user + " cannot be authenticated for dispatcher " + dispatcherClusterId + " at " + dispatcherHost, e);
		}
	}
}
