package com.sap.jms.server.destinationcontainer;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.lib.util.ArrayObject;
import com.sap.engine.lib.util.iterators.RootIterator;
import com.sap.jms.configuration.ChangedNotification;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.service.LogService;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * One dispatcher thread starts listed agents on the thread system, with at most threadsLimit
 * running at once. Agents, busy, start and the limit are changed under the run monitor.
 */
public class AgentThreadSystem implements NotificationListener, Runnable {

	/**
	 * the count of the allowed threads to process messages.
	 */
	private int threadsLimit = 0;
	
	/**
	 * Count of the current busy Threads.
	 */
	private int busy = 0;
	
	/**
	 * Whether the AgentThreadSystem is running
	 */
	private boolean start = false;
	
	/**
	 * ThreadSystem instance.
	 */
	private ThreadSystem threadSystem = null;

	/**
	 * list of the Agents, which will be passed to the ThreadSystem
	 */
	private ArrayObject agents = null;
	
	/**
	 * the config info.
	 */
	private JMSServerInstanceMBean m_instance_info = null;
	
	/**
	 * Used as a lock and for the wait/notify signaling.
	 */
	private Object run = new Object();
	
	private LogService logService = null;


	/**
	 * Creates a new instance of the AgentThreadSystem.
	 * @param threadSystem provides the access to the ThreadSystem service.
	 * @param config provides the access to the InstanceInfo MBean.
	 */
	public AgentThreadSystem(ThreadSystem threadSystem, JMSServerInstanceMBean config, LogService logService) 
																							throws JMSException {
		super();
		this.threadSystem = threadSystem;
		this.m_instance_info = config;
		this.logService = logService;
		
		try {
			// If this read fails the limit stays 0, so run starts no agent until a notification
			// raises it.
			this.threadsLimit = this.m_instance_info.getAgentsThreadCount();
		} catch (JMSException e) {
			logService.exception("server.destinationcontainer.AgentThreadSystem.<init()>", e);
		}
		
		this.m_instance_info.addNotificationListener(this, null, null);
		
		this.agents = new ArrayObject();
		
		start = true;
		
		// Started last because run reads agents and start straight away. Both must already be set.
		threadSystem.startThread(this, false);
	}
	
	/**
	 * Adds the Agent to the AgentPackageBag(this.agents.). The Agents will be processed 
	 * in the AgentThreadSystem.run() method. 
	 * @param agent the Agent which will be added to the ThreadSystem.
	 */
	public void startAgent(Agent agent) {
		// Read outside the lock. After stop, new agents are silently ignored.
		if (!this.start)
			return;
		
		synchronized (this.run) {
			// Duplicates are rejected, so an agent is listed at most once.
			if (this.agents.indexOf(agent) >= 0)
				return;
			
			this.agents.add(agent);
			this.run.notify();
		}		
	}
	
	/**
	 * Removes the agent from the AgentPackageBag.
	 * @param agent the Agent which will be removed from the ThreadSystem.
	 */
	public void stopAgent(Agent agent) {
		synchronized (this.run) {
			this.agents.remove(agent);
			this.run.notify();
		}		
	}

	/**
	 * After the end of the Agent.run() method, it is called from the Agent
	 * to remove the Agent from the AgentPackageBag if needed.
	 * @param agent the Agent which has finished its run
	 */
	public void queueAgent(Agent agent) {
		// Must be called once for each agent that run started, or busy drifts from the real
		// running count. The notify lets the dispatcher use the freed slot.
		synchronized (this.run) {
			this.busy--;
			agent.setStateAgent(false);
			//check if the agent should stay in the AgentPackageBag.
			if (!agent.isRunning())
				this.agents.remove(agent);
			this.run.notify();
		}		
	}
	
	/**
	 * the main method of the Thread.
	 */
	public void run() {
		RootIterator rit = null;
		Agent agent = null;
		try {
			synchronized (this.run) {
				while (start) {
					
					rit = agents.elementsIterator();
					while (start && !rit.isAtEnd()) {
						// At the limit the dispatcher waits for queueAgent, stopAgent, a limit change or
						// stop. The continue rechecks start and the limit before the iterator advances.
						if (busy >= this.threadsLimit) {
							this.run.wait();
							continue;
						}

						agent = (Agent) rit.next();
						
						//if the list of agents contain a null element. 
						if (agent == null)
							continue;
						
						//skip the Agent if it is currently running. 
						if (agent.getStateAgent())
							continue;
						
						// The state flag and busy are updated while the lock is held. queueAgent
						// needs the same lock, so it cannot run before these updates, even if the
						// agent finishes at once.
						this.threadSystem.startThread(agent, false);
						agent.setStateAgent(true);
						
						this.busy++;
						
						this.logService.path(
								"server.destinationcontainer.AgentThreadSystem.run()", 
								"Run Agent with destinationId: " + agent.m_destination_id);
						
					}
					
					// Each pass builds a fresh iterator. Agents added meanwhile, and agents
					// skipped as running, are seen on the next wake-up. After stop it waits no more.
					if (start)
						this.run.wait();
				}
			}
		} catch (Exception e) {
			this.logService.exception(LogService.INFO,
			                     "server.destinationcontainer.AgentThreadSystem.run()", e);
		} finally {
			logService.path("server.destinationcontainer.AgentThreadSystem.run()",
			           	"AgentThreadSystem is stopped");
		}

	}

	/**
	 * Updates the threads limit when the JMSServerInstanceMBean reports a change.
	 */
	public void handleNotification(Notification notification, Object handback) {
		// ChangedNotification instances are ignored. For the rest, the source must be a
		// JMSServerInstanceMBean and the new limit is read from it.
		if (notification != null && !(notification instanceof ChangedNotification)) {
			try {
				int newThreadsLimit = ((JMSServerInstanceMBean)
								notification.getSource()).getAgentsThreadCount();
				if (newThreadsLimit != this.threadsLimit) {
					// Set under the run monitor, and the dispatcher is woken, since it may be waiting
					// at the old limit.
					synchronized (this.run) {
						this.threadsLimit = newThreadsLimit;
						this.run.notify();
					}
					logService.info("server.destinationcontainer.AgentThreadSystem.handleNotification()",
					            new StringBuffer().append("Changed threads limit. New limit is: ").
					            					append(this.threadsLimit).toString());
				}
			} catch (JMSException e) {
				logService.exception("server.destinationcontainer.AgentThreadSystem.handleNotification()", e);
			}
		}
	}

	/* 
	 * Empties the agents. AgentThreadSystem becomes ready for finalization.
	 */
	public void stop() {
		// The listener is removed first, so no limit change arrives during shutdown. A missing
		// listener is only logged.
		try {
			this.m_instance_info.removeNotificationListener(this);
		} catch (ListenerNotFoundException ex) {
			logService.exception(LogService.INFO,
			                   "server.destinationcontainer.AgentThreadSystem.stop()", ex);
		}
		synchronized (this.run) {
			// Clearing start ends the outer loop once the notify wakes the dispatcher. busy is
			// reset because the agents are dropped from the list.
			start = false;
			this.busy = 0;
			this.agents.clear();
			this.run.notify();
		}
	}

}
