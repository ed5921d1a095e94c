/*
 * Reacts to container lifecycle events, and does real work for only a few of them. When the
 * "shell" interface appears, it registers five JMS commands with JMSCommandProxy once and hands a
 * single proxy to the shell. unregisterListeners undoes that registration using the saved ID.
 * initSecurityBootstrap creates security resources for four predefined demo destinations that
 * exist in the "default" instance configuration. Loss of the "security" interface is passed on to
 * every server instance's security service. The other callbacks do nothing, and the property
 * setters reject every change.
 */
package com.sap.jms.server;

import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.command.ExportCommand;
import com.sap.jms.server.command.ImportCommand;
import com.sap.jms.server.command.JMSCommandProxy;
import com.sap.jms.server.command.ListCommand;
import com.sap.jms.server.command.StartJMSInstance;
import com.sap.jms.server.command.StopJMSInstance;
import com.sap.jms.server.service.impl.SecurityServiceImpl;

import java.util.Properties;

import javax.jms.JMSException;

public class ContainerEventListenerImpl implements ContainerEventListener, JMSConstants
{
	/**
	 * Set once the shell has been handled and never reset here; it is checked under lock so a
	 * repeated "shell" notification registers nothing twice.
	 */
	private boolean shellAvailable = false;

	private Object lock = new Object();

	/**
	 * Handle returned by the shell's registerCommands; unregisterListeners passes it back to
	 * unregisterCommands.
	 */
	private int shellRegID;

	/**
	 * Stored as Object and cast to ShellInterface where used; it is null until the shell interface
	 * arrives.
	 */
	private Object shellInterface = null;

	private JMSServerFrame frame = null;

	public ContainerEventListenerImpl(JMSServerFrame frame)
	{
		this.frame = frame;
	}

	public void containerStarted()
	{
	}

	public void beginContainerStop()
	{
	}

	public void serviceStarted(String serviceName, Object serviceInterface)
	{
	}

	public void serviceNotStarted(String serviceName)
	{
	}

	public void beginServiceStop(String serviceName)
	{
	}

	public void serviceStopped(String serviceName)
	{
	}

	public void interfaceAvailable(String interfaceName, Object interfaceImpl)
	{
		// Any other interface name is ignored.
		if (interfaceName.equals("shell"))
		{
			synchronized (lock)
			{
				if (!shellAvailable)
				{
					shellAvailable = true;
					// The shell receives only one JMSCommandProxy, so these five commands are
					// registered with the proxy's static registry rather than with the shell
					// directly.
					JMSCommandProxy.registerCommand(new ListCommand(frame.m_server_container));
					JMSCommandProxy.registerCommand(new ExportCommand(frame.m_server_container));
					JMSCommandProxy.registerCommand(new ImportCommand(frame.m_server_container));
					JMSCommandProxy.registerCommand(new StartJMSInstance(frame.m_server_container));
					JMSCommandProxy.registerCommand(new StopJMSInstance(frame.m_server_container));
					shellInterface = interfaceImpl;
					shellRegID = ((ShellInterface) interfaceImpl).registerCommands(new Command[] { new JMSCommandProxy() });
				}
			}
		}
	}

	public void unregisterListeners()
	{
		// Does nothing if the shell was never handled. Otherwise it empties the proxy registry and
		// then removes the proxy from the shell by its registration ID.
		if (shellAvailable)
		{
			JMSCommandProxy.clearCommands();
			if (shellInterface != null)
			{
				((ShellInterface) shellInterface).unregisterCommands(shellRegID);
			}
		}
	}

	public void markForShutdown(long timeout)
	{
	}

	/**
	 * Runtime property changes are not accepted; both setters report false without looking at
	 * their arguments.
	 */
	public boolean setServiceProperty(java.lang.String key, java.lang.String value)
	{
		return false;
	}

	public boolean setServiceProperties(Properties serviceProperties)
	{
		return false;
	}

	/**
	 * Init a security bootstraping for predefined JMS destinations that exist in default configuration.
	 *
	 * @param instance - reference to a default JMS server instance.
	 */
	public void initSecurityBootstrap(JMSServerInstance instance)
	{
		try
		{
			// A null instance skips the whole bootstrap.
			if (instance != null)
			{
				//Init security resources, if configured.
				SecurityServiceImpl security_interface = (SecurityServiceImpl)instance.m_service_context.getSecurityService();
				// The destination names are read from the configuration of the instance named
				// "default", not from the instance passed in.
				JMSServerInstanceMBean instance_mbean = frame.m_server_container.m_info.getServerInstance("default");
				//Init queues and topics.
				boolean exists = checkExistingDestinations(instance_mbean, "sapDemoQueue");
				// The flag given to createRuntimeResource is true for the two queues and false for
				// the two topics. A destination that is missing from the configuration gets no
				// resource.
				if (exists)
					security_interface.createRuntimeResource("sapDemoQueue", true);
				exists = checkExistingDestinations(instance_mbean, "sapDemoQueue2");
				if (exists)
					security_interface.createRuntimeResource("sapDemoQueue2", true);
				exists = checkExistingDestinations(instance_mbean, "sapDemoTopic");
				if (exists)
					security_interface.createRuntimeResource("sapDemoTopic", false);
				exists = checkExistingDestinations(instance_mbean, "sapDemoTopic2");
				if (exists)
					security_interface.createRuntimeResource("sapDemoTopic2", false);
			}
		}
		catch (SecurityException e)
		{
			// These exceptions are logged as warnings and not rethrown, so one failure skips every
			// destination after it.
			JMSConstants.LOGGER.warningT(JMSConstants.TRACER, "SECURITY_EXCEPTION", "Unable to create JMS seucurity resources for default JMS destinations: " + e.getMessage());
		}
		catch (JMSException jmse)
		{
			JMSConstants.LOGGER.warningT(JMSConstants.TRACER, "JMS_EXCEPTION", "Unable to read the default JMS destinations from the configuration: " + jmse.getMessage());
		}
	}

	/**
	 * Checks if specified destination exists in JMS current configuration of JMS server.
	 *
	 * @param instance_mbean - reference to a JMS instance MBean.
	 * @param destination_name - name of the destination to be checked.
	 * @return boolean if true destination exist, false otherwise.
	 * @throws JMSException
	 */
	protected boolean checkExistingDestinations(JMSServerInstanceMBean instance_mbean, String destination_name) throws JMSException
	{
		// Linear scan that ignores case, so a configured "SAPDEMOQUEUE" matches "sapDemoQueue". A
		// null name array gives false.
		String[] destination_names = instance_mbean.getDestinationNames();
		if (destination_names != null)
		{
			for (int i = 0; i < destination_names.length; i++)
			{
				if (destination_names[i].equalsIgnoreCase(destination_name))
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}

		return false;
	}

	public void interfaceNotAvailable(String interfaceName)
	{
		// Only the loss of the security interface is acted on here.
		if (interfaceName.equals("security"))
		//Security Interface
		{
			RootIterator iter = frame.m_server_container.m_server_instances.elementsIterator();
			// The iterator is walked until isAtEnd, and each instance's security service is told
			// that the interface is gone.
			while (iter.isAtEnd() == false)
			{
				JMSServerInstance instance = (JMSServerInstance) iter.next();
				((SecurityServiceImpl)instance.m_service_context.getSecurityService()).onSecurityInterfaceUnavailable();
			}

		}
	}

}
