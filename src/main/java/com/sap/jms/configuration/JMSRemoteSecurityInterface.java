package com.sap.jms.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.state.ManagementInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the security helper that works for the dispatcher on behalf of the
 * management tools.
 */
public interface JMSRemoteSecurityInterface extends ManagementInterface, Remote {

	/**
	 * Sets the configuration store the helper reads from.
	 */
	public void initConnectionPort(ConfigurationHandlerFactory factory) throws RemoteException;

	/**
	 * Throws RemoteException if the user cannot be authenticated.
	 */
	public void checkAuthentication(String user, char[] password) throws RemoteException;
}
