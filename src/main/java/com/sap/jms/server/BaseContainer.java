/*
 * Base for containers that hold a server instance and a service context; the context stays null
 * until a subclass assigns it.
 */
package com.sap.jms.server;

import com.sap.jms.server.context.BaseServiceContext;

/**
 * A base class for all containers.
 */
public class BaseContainer
{
	protected JMSServerInstance m_server_instance = null;

	protected BaseServiceContext m_service_context = null;

	protected BaseContainer(JMSServerInstance server_instance)
	{
		m_server_instance = server_instance;
	}

	public BaseServiceContext getServiceContext()
	{
		return m_service_context;
	}
}
