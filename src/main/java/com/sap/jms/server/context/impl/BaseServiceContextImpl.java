/*
 * Holds the cluster node ID, the packet factory, the engine's application service context and a
 * fixed set of JMS server services, and hands them out through getters. An instance is built
 * either from each value passed one by one or by copying all of them from another
 * BaseServiceContext, so derived contexts can share one set of services. Most getters are final
 * and return the stored reference unchanged. getTimeoutService is not final, and getThreadSystem
 * is not stored at all but looked up through the engine's core context on each call.
 */
package com.sap.jms.server.context.impl;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.service.ConfigurationService;
import com.sap.jms.server.service.DebugService;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;

public class BaseServiceContextImpl extends RootContextImpl
    implements BaseServiceContext {

    // Fields ////////////////////////////////////////////

    ApplicationServiceContext m_application_service_context;
    protected int m_cluster_node_id;
    PacketFactory m_packet_factory;

    /**
     * No service reference is checked for null, so a null passed in only surfaces when a caller
     * uses the getter's result.
     */
    ConfigurationService m_configuration_service;
    LogService m_log_service;
    RoutingService m_routing_service;
    SecurityService m_security_service;
    RegistryService m_registry_service;
    PersistencyService m_persistency_service;
    DebugService m_debug_service;
    TimeoutManager m_timeout_service;

    // Constructors //////////////////////////////////////

    public BaseServiceContextImpl(int cluster_node_id,
                                  ApplicationServiceContext application_service_context,
                                  PacketFactory packet_factory,
                                  ConfigurationService configuration_service,
                                  DebugService debug_service,
                                  LogService log_service,
                                  RoutingService routing_service,
                                  SecurityService security_service,
                                  RegistryService registry_service,
                                  PersistencyService persistency_service,
                                  TimeoutManager timeout_service) {
        // Each argument is stored as given, with no copy and no validation.
        m_application_service_context = application_service_context;
        m_cluster_node_id = cluster_node_id;
        m_packet_factory = packet_factory;

        m_configuration_service = configuration_service;
        m_debug_service = debug_service;
        m_log_service = log_service;
        m_routing_service = routing_service;
        m_security_service = security_service;
        m_registry_service = registry_service;
        m_persistency_service = persistency_service;
        m_timeout_service = timeout_service;
    }

    /**
     * Copies whatever references the given context's getters return, so the new object works
     * against the same services. A null context fails with NullPointerException on the first
     * getter call.
     */
    protected BaseServiceContextImpl(BaseServiceContext context) {
        m_application_service_context = context.getApplicationServiceContext();
        m_cluster_node_id = context.getClusterNodeID();
        m_packet_factory = context.getPacketFactory();

        m_configuration_service = context.getConfigurationService();
        m_debug_service = context.getDebugService();
        m_log_service = context.getLogService();
        m_routing_service = context.getRoutingService();
        m_security_service = context.getSecurityService();
        m_registry_service = context.getRegistryService();
        m_persistency_service = context.getPersistencyService();
        m_timeout_service = context.getTimeoutService();
    }

    // Interface implementation //////////////////////////

    public final ApplicationServiceContext getApplicationServiceContext() {
        return m_application_service_context;
    }

    public final int getClusterNodeID() {
        return m_cluster_node_id;
    }

    public final PacketFactory getPacketFactory() {
        return m_packet_factory;
    }

    public final ThreadSystem getThreadSystem() {
        // The stored application context is cast to ServiceContext, so this throws
        // ClassCastException if the object passed in does not implement that type. The thread
        // system is fetched anew on every call rather than cached.
        return ((ServiceContext)m_application_service_context).getCoreContext().getThreadSystem();
    }

    public final ConfigurationService getConfigurationService() {
        return m_configuration_service;
    }

    public final LogService getLogService() {
        return m_log_service;
    }

    public final RoutingService getRoutingService() {
        return m_routing_service;
    }

    public final SecurityService getSecurityService() {
        return m_security_service;
    }

    public final RegistryService getRegistryService() {
        return m_registry_service;
    }

    public final PersistencyService getPersistencyService() {
        return m_persistency_service;
    }

    public final DebugService getDebugService() {
        return m_debug_service;
    }

    /**
     * Unlike the other getters this one is not final, so a subclass may override it.
     */
    public TimeoutManager getTimeoutService() {
        return m_timeout_service;
    }
}
