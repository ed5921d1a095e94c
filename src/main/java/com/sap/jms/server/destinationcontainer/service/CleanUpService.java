/*
 * Declares a periodic maintenance service with its interval, start and stop, a cleanup pass, queue
 * disposal and destination deletion by id or by descriptor.
 */
package com.sap.jms.server.destinationcontainer.service;

import com.sap.jms.configuration.DestinationMBean;

import javax.jms.JMSException;

public interface CleanUpService {
	public void setMaintenanceShedule(long interval);
	
	public void start();
	public void stop();
	
	public void cleanup() throws JMSException;

	public void disposeOfDestinationQueues(boolean move) throws JMSException;

	public void deleteDestination(int destination_id) throws JMSException;
	public void deleteDestination(DestinationMBean info) throws JMSException;
  
	/**
	 * Agent registration reports here, with queues counted and topics tracked by id.
	 */
	public void addQueue();
	public void removeQueue();
	public void addTopic(int destination_id);
}
