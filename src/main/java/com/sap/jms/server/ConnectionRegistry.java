package com.sap.jms.server;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.lib.util.ConcurrentHashMapLongObject;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.impl.ConnectionContextImpl;

import javax.jms.JMSException;

/**
 * Registry for all connections stablished by the JMS providier to all clients/providers in whole cluster.
 */
public final class ConnectionRegistry
{

	private ConcurrentHashMapLongObject m_registry = new ConcurrentHashMapLongObject();

	/**
	 * Closes all connections.
	 *
	 * @throws JMSException
	 */
	public void clear() throws JMSException
	{
		Object[] values = m_registry.getAllValues();
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext conn = (ConnectionContext) values[i];
			conn.exit();
		}
		m_registry.clear();
	}

	/**
	 * Registers a connection. If connection already exist does nothing. Opens client/proivider connections to other cluster
	 * nodes. If for some reason open connection fails throwns JMSException.
	 *
	 * @param instance a reference to the server.
	 * @param cluster_element a phisical cluster element - reference to the cluster elemnet to which connection must be opened.
	 * @param connection_id - id of the client connection.
	 * @param client_adapter - reference to the client adapter.
	 * @return a reference to connection.
	 * @throws JMSException
	 */
	public ConnectionContext register(JMSServerInstance instance, ClusterElement cluster_element, int connection_id, ServerClientAdapter client_adapter) throws JMSException
	{
		ConnectionContext context = null;
		context = (ConnectionContext) m_registry.get(calcKey(cluster_element.getClusterId(), connection_id));
		if (context == null)
		{
			context = new ConnectionContextImpl(instance, cluster_element, connection_id, client_adapter, instance.m_service_context, this);
		}
		return context;
	}

	/**
	 * Registers provided connection. If connection already exist overwrites it. Uses already open connection.
	 *
	 * @param key unique key created from proxy id and connection id.
	 * @param connection_context - connection context;
	 * @return a reference to connection.
	 */
	public ConnectionContext register(long key, ConnectionContext connection_context)
	{
		m_registry.put(key, connection_context);
		return connection_context;
	}

	/**
	 * Gets connection.
	 *
	 * @param proxy_id - id of cluster node.
	 * @param connection_id - id of the client connection.
	 * @return a reference to connection context or null.
	 */
	public ConnectionContext get(int proxy_id, int connection_id)
	{
		return (ConnectionContext) m_registry.get(calcKey(proxy_id, connection_id));
	}

	private long calcKey(int proxy_id, int connection_id)
	{
		int sign = (connection_id < 0) ? -1 : 1;
		return sign * ((((long) proxy_id) << 32) | (long) sign * connection_id);
	}

	/**
	 * Gets connection.
	 *
	 * @param key unique key created from proxy id and connection id.
	 * @return a reference to connection context or null.
	 */
	public ConnectionContext getConnectionContext(long key)
	{
		return (ConnectionContext) m_registry.get(key);
	}

	/**
	 * Unregisters connection.
	 *
	 * @param key unique key created from proxy id and connection id.
	 * @return a reference to connection context or null.
	 */
	public ConnectionContext unregister(long key)
	{
		return (ConnectionContext) m_registry.remove(key);
	}

	/**
	 * Deletes a connection.
	 *
	 * @param proxy_id - id of cluster node.
	 * @param connection_id - id of the client connection.
	 * @return a reference to connection context or null.
	 */
	public ConnectionContext unregister(int proxy_id, int connection_id)
	{
		return unregister(calcKey(proxy_id, connection_id));
	}

	/**
	 * Gets all connections.
	 *
	 * @return array of all connections.
	 */
	public ConnectionContext[] getConnectionContexts()
	{
		Object[] values = m_registry.getAllValues();
		if (values == null)
		{
			return new ConnectionContext[0];
		}

		ConnectionContext[] contexts = new ConnectionContext[values.length];
		for (int i = 0; i < values.length; i++)
		{
			contexts[i] = (ConnectionContext) values[i];
		}
		return contexts;
	}

	/**
	 * Gets all connections for specific server.
	 *
	 * @param instance - a reference to a server instance.
	 * @return array of all connections.
	 */
	public ConnectionContext[] getConnectionContexts(JMSServerInstance instance)
	{
		Object[] values = m_registry.getAllValues();
		if (values == null)
		{
			return new ConnectionContext[0];
		}

		int n = 0;
		
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if (c.getJMSServerInstance() == instance)
			{
				n++;
			}
		}
		ConnectionContext[] contexts = new ConnectionContext[n];
		n = 0;
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if (c.getJMSServerInstance() == instance)
			{
				contexts[n++] = c;
			}
		}
		return contexts;
	}

	/**
	 * Gets all connections for specific server.
	 *
	 * @param proxy_id - proxy id.
	 * @param instance - a reference to a server instance.
	 * @return array of all connections.
	 */
	public ConnectionContext[] getConnectionContexts(int proxy_id, JMSServerInstance instance)
	{
		Object[] values = m_registry.getAllValues();
		if (values == null)
		{
			return new ConnectionContext[0];
		}

		int n = 0;
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if ((c.getProxyID() == proxy_id) && (c.getJMSServerInstance() == instance))
			{
				n++;
			}
		}
		ConnectionContext[] contexts = new ConnectionContext[n];
		n = 0;
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if ((c.getProxyID() == proxy_id) && (c.getJMSServerInstance() == instance))
			{
				contexts[n++] = c;
			}
		}
		return contexts;
	}

	/**
	 * Gets all connections for specific server.
	 *
	 * @param proxy_id - proxy id.
	 * @return array of all connections.
	 */
	public ConnectionContext[] getConnectionContexts(int proxy_id)
	{
		Object[] values = m_registry.getAllValues();
		if (values == null)
		{
			return new ConnectionContext[0];
		}

		int n = 0;
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if ((c.getProxyID() == proxy_id))
			{
				n++;
			}
		}
		ConnectionContext[] contexts = new ConnectionContext[n];
		n = 0;
		for (int i = 0; i < values.length; i++)
		{
			ConnectionContext c = (ConnectionContext) values[i];
			if ((c.getProxyID() == proxy_id))
			{
				contexts[n++] = c;
			}
		}
		return contexts;
	}
}
