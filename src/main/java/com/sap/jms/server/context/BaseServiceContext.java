/*
 * Gives access to the shared facilities of one JMS server: the application service context,
 * cluster node ID, packet factory and thread system, plus services for configuration, logging,
 * routing, security, registry, persistence, debugging and timeouts. ConnectionContext and
 * MessageContext each return one from getServiceContext, so code holding a connection or a message
 * can reach every service through it.
 */
package com.sap.jms.server.context;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.service.ConfigurationService;
import com.sap.jms.server.service.DebugService;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;

public interface BaseServiceContext extends RootContext {

  public ApplicationServiceContext getApplicationServiceContext();

  public int getClusterNodeID();

  public PacketFactory getPacketFactory();

  public ThreadSystem getThreadSystem();

  public ConfigurationService getConfigurationService();

  public LogService getLogService();

  public RoutingService getRoutingService();

  public SecurityService getSecurityService();

  public RegistryService getRegistryService();

  public PersistencyService getPersistencyService();

  public DebugService getDebugService();

  public TimeoutManager getTimeoutService();
}
