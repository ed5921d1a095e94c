/*
 * Puts the dispatcher's shell command in place the first time the shell interface is reported:
 * ListConnections, built on the frame, goes into JMSCommandProxy, and a new JMSCommandProxy is
 * then registered with the shell.
 */
package com.sap.jms.dispatcher;

import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.jms.dispatcher.command.JMSCommandProxy;
import com.sap.jms.dispatcher.command.ListConnections;

/**
 * The dispatcher's container listener: registers the dispatcher's shell command (JMS LIST) once
 * the shell is available.
 */
public class ContainerEventListenerImpl implements ContainerEventListener
{
	private boolean shellAvailable = false;

	private Object lock = new Object();

	private JMSDispatcherFrame frame = null;

	public ContainerEventListenerImpl(JMSDispatcherFrame frame)
	{
		this.frame = frame;
	}

	public void interfaceAvailable(String interfaceName, Object interfaceImpl)
	{
		if (interfaceName.equals("shell"))
		{
			synchronized (lock)
			{
				// The flag, checked and set under the lock, keeps a repeated or concurrent shell
				// report from registering the commands a second time.
				if (!shellAvailable)
				{
					shellAvailable = true;
					JMSCommandProxy.registerCommand(new ListConnections(frame));
					((ShellInterface) interfaceImpl).registerCommands(new Command[] { new JMSCommandProxy() });
				}
			}
		}
	}

}
