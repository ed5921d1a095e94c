package com.sap.jms.gui;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.server.RemoteServerContainer;

/**
 * The runtime management interface of the JMS service, read by the runtime view.
 */
public interface JMSManagementInterface extends ManagementInterface {

  public JMSServiceMBean getJMSServiceMBean();

  public RemoteServerContainer getJMSServerContainer();

  public int getClusterNodeId();

  public JMSRemoteSecurityInterface getJMSRemoteSecurity();
}
