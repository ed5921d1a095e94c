/*
 * Shared base for the JMS shell commands: it holds the server container and the output writer and
 * gives subclasses lookups from instance name to service context, the calling thread's security
 * context, and, through ConfigurationHelper, destination ID to owning instance and name. m_writer
 * stays null until setWriter runs, so each output path expects a caller such as JMSCommandProxy to
 * set it before exec. ConfigurationHelper reads the container's configuration, so it must be
 * created after the container is assigned.
 */
package com.sap.jms.server.command;

import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.context.impl.SecurityContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.util.PrintfWriter;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

public abstract class JMSBaseCommand implements Command, JMSConstants
{
	protected static final String DEFAULT_INSTANCE = "default";

	/**
	 * Byte codes checked by getDestinationName; any other value is rejected there as INTERNAL.
	 */
	protected static final byte QUEUE = 0;
	protected static final byte TOPIC = 1;

	protected PrintfWriter m_writer;
	protected JMSServerContainer m_server_container;

	protected JMSBaseCommand() {
	}

	protected JMSBaseCommand(JMSServerContainer server_container) {
		this.m_server_container = server_container;
	}

	public abstract void exec(Environment env, InputStream in_stream, OutputStream out_stream, String[] args);

	public abstract String getName();

	public String getGroup() {
		return "JMS";
	}

	public String[] getSupportedShellProviderNames() {
		String[] providers = new String[]{"InQMyShell"};
		return providers;
	}

	public abstract String getHelpMessage();

	protected void setWriter(OutputStream out_stream) {
		m_writer = new PrintfWriter(out_stream);
	}

	/**
	 * Prints only when too many parameters were given; too few produces no output.
	 */
	protected void printError(int currentParamsCount, int requiredParamsCount) {
		if (currentParamsCount > requiredParamsCount) {
			m_writer.println("Error : only " + requiredParamsCount + " parameters are needed for the command.");
			m_writer.println(getHelpMessage());
			return;
		}
	}

	/**
	 * Throws JMS_SERVER_INSTANCE_NOT_FOUND when the container has no instance with this name.
	 */
	protected BaseServiceContext getServiceContext(String instanceName) throws JMSException
	{
		JMSServerInstance serverInstance = m_server_container.getJMSServerInstance(instanceName);
		if (serverInstance == null) {
			throw new JMSServerException(JMSExceptionEnum.JMS_SERVER_INSTANCE_NOT_FOUND, new Object[] { instanceName });
		}

		BaseServiceContext serviceContext = serverInstance.getServiceContext();

		return serviceContext;
	}

	/**
	 * Reads the "security" context object of the current client thread and builds the security
	 * context from its session's subject. The thread must carry a ClientThreadContext; a missing
	 * session raises INTERNAL.
	 */
	protected SecurityContext getSecurityContext(BaseServiceContext serviceContext) throws JMSServerException
	{
		ThreadSystem tSystem = ((ServiceContext) serviceContext.getApplicationServiceContext()).getCoreContext().getThreadSystem();
		ThreadContext threadContext = tSystem.getThreadContext();
		SecurityContextObject securityContextObject =
				(SecurityContextObject) ((ClientThreadContext) threadContext).getContextObject("security");
		SecuritySession session = securityContextObject.getSession();
		if (session == null) {
			throw new JMSServerException(JMSExceptionEnum.INTERNAL);
		}

		return new SecurityContextImpl(session.getSubject(), tSystem);
	}

	/**
	 * Each of the four ID maps is fetched from the service configuration on first use and then
	 * kept for the helper's lifetime, so a lookup sees the configuration as it was at that first
	 * fetch.
	 */
	protected class ConfigurationHelper
	{
		private JMSServiceMBean info;

		// Int (queue id) to String (instance name)
		private HashMapIntObject instanceByQueueID;

		// Int (queue id) to String (queue name)
		private HashMapIntObject nameByQueueID;

		// Int (topic id) to String (instance name)
		private HashMapIntObject instanceByTopicID;

		// Int (topic id) to String (topic name)
		private HashMapIntObject nameByTopicID;

		protected ConfigurationHelper()
		{
			// With no container, info stays null and the first map lookup cannot load its map.
			if (m_server_container != null) {
				info = m_server_container.getJMSServiceInfo();
			}
		}

		/**
		 * Two-step lookup: ID to instance name in the map for the given type, then instance name
		 * to service context, which can throw instance-not-found.
		 */
		protected BaseServiceContext getServiceContextByDestID(int destID, boolean isTopic) throws JMSException
		{
			String instanceName;
			if (isTopic) {
				instanceName = (String)getInstanceByTopicID().get(destID);
			} else {
			  instanceName = (String)getInstanceByQueueID().get(destID);
			}
			
			if (instanceName == null) {
			  throw new JMSServerException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] { new Integer(destID) });
			}
			
			BaseServiceContext serviceContext = getServiceContext(instanceName);
      return serviceContext;
		}
	  
		/**
		 * Returns null for an unknown ID of a valid type, so callers must check, as createProducer
		 * does.
		 */
		protected String getDestinationName(int destID, byte destinationType) throws JMSException
		{
      String name = null;
      if (destinationType == QUEUE) {
        name = (String)getNameByQueueID().get(destID);
      } else if (destinationType == TOPIC) {
        name = (String)getNameByTopicID().get(destID);
      } else {
        throw new JMSServerException(JMSExceptionEnum.INTERNAL);
      }
      return name;
		}
	  
		private HashMapIntObject getInstanceByQueueID() throws JMSException
		{
			// Null marks "not yet loaded", so the map is fetched on the first call only.
			if (instanceByQueueID == null) {
				instanceByQueueID = info.getInstanceNamesByQueueId();
			}
			return instanceByQueueID;
		}
	  
		private HashMapIntObject getNameByQueueID() throws JMSException
		{
			if (nameByQueueID == null) {
				nameByQueueID = info.getQueueNamesById();
			}
			return nameByQueueID;
		}
	  
		private HashMapIntObject getInstanceByTopicID() throws JMSException
		{
			if (instanceByTopicID == null) {
				instanceByTopicID = info.getInstanceNamesByTopicId();
			}
			return instanceByTopicID;
		}
	  
		private HashMapIntObject getNameByTopicID() throws JMSException
		{
			if (nameByTopicID == null) {
				nameByTopicID = info.getTopicNamesById();
			}
			return nameByTopicID;
		}
	}
}
