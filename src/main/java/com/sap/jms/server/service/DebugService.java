/*
 * Declares dump operations that each write one kind of server state as text to a Writer the caller
 * supplies. Each dump may fail with IOException from writing or with JMSException from reading
 * server state.
 */
package com.sap.jms.server.service;

import java.io.IOException;
import java.io.Writer;

import javax.jms.JMSException;

/**
 * Provides debug dumps
 *
 */
public interface DebugService {

  /**
   * Like every dump here, it declares both exception types, so callers must handle write failures
   * and JMS failures apart.
   */
  public void dumpConfiguration(Writer writer) throws IOException, JMSException;
  
  public void dumpConnections(Writer writer) throws IOException, JMSException;
  
  public void dumpSessions(Writer writer) throws IOException, JMSException;
  
  public void dumpDestinations(Writer writer) throws IOException, JMSException;
  public void dumpProducers(Writer writer) throws IOException, JMSException;
  
  public void dumpConsumers(Writer writer) throws IOException, JMSException;  
  
  public void dumpBrowsers(Writer writer) throws IOException, JMSException;
  
  public void dumpDurableSubscriptions(Writer writer) 
    throws IOException, JMSException;
  
  public void dumpDeadMessages(Writer writer) throws IOException, JMSException;
  
  public void dumpInstanceName(Writer writer) throws IOException, JMSException;
}
