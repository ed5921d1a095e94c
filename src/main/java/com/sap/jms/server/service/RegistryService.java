package com.sap.jms.server.service;

import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * This service handles all Information to existing Connections, Sessions,
 * Producers, Consumer, Publishers, Subscribers and Destinations Unregister*
 * case it handles also internal data (via controller interface)*
 * 
 */

public interface RegistryService {
  
  /**
   * Returns the ConnectionContext for the given ID. If the ConnectionContext
   * could not be found null is returned.
   * 
   * @param cluster_node_id [int] ID of the cluster node the connection leads to
   * @return ConnectionContext or null 
   */
  public ConnectionContext getConnectionContext(int cluster_node_id);
  
  /**
   * Returns the ConnectionContext for the given ID. If the ConnectionContext
   * could not be found null is returned.
   * 
   * @param connection_id [long] ID of the corresponding connection
   * @return ConnectionContext or null 
   */
  public ConnectionContext getConnectionContext(long connection_id);
  
  /**
   * Returns an array of ConnectionContext objects that are currently registered
   * in the RegistryService.
   * 
   * @return an array of ConnectionContext objects
   */
  public ConnectionContext[] getConnectionContexts();
  
  /**
   * Overload without the shouldCreate flag; the next one takes it explicitly.
   */
  public DestinationContext createDestinationContext(String name, byte type)
    throws InvalidDestinationException, JMSException;
  
  public DestinationContext createDestinationContext(String name, byte type, 
      boolean shouldCreate)
    throws InvalidDestinationException, JMSException;
  
  /**
   * Temporary destinations are created for a connection context, not from a name and type.
   */
  public DestinationContext createTemporaryQueueContext(
    ConnectionContext connectionContext) throws JMSException;
  
  public DestinationContext createTemporaryTopicContext(
    ConnectionContext connectionContext) throws JMSException;

  /**
   * Creating and registering a context are separate steps.
   */
  public void registerDestinationContext(DestinationContext destinationContext)
    throws JMSException;
  
  /**
   * Unregistering by context can throw, while the overload by name declares no exceptions.
   */
  public void unregisterDestinationContext(DestinationContext destinationContext)
    throws InvalidDestinationException, JMSException;
  
  public void unregisterDestinationContext(String destinationName);
  
  /**
   * Lookups by name or numeric ID declare InvalidDestinationException, whereas
   * getConnectionContext documents a null return.
   */
  public DestinationContext getDestinationContext(String name)
    throws InvalidDestinationException, JMSException;
  
  public DestinationContext getDestinationContext(int id)
    throws InvalidDestinationException, JMSException;
  
  /**
   * Returns an array of DestinationContext objects that are currently registered
   * in the RegistryService.
   * 
   * @return an array of DestinationContext objects
   */
  public DestinationContext[] getDestinationContexts() throws JMSException;

  /**
   * Producer, consumer and browser contexts are each created for one destination context.
   */
  public ProducerContext createProducerContext(
    DestinationContext destinationContext) throws JMSException;
    
  /**
   * Producers have no single lookup by ID, unlike consumers and browsers. Only the array accessor
   * exists.
   */
  public void registerProducerContext(ProducerContext producerContext) 
    throws JMSException;
  
  /**
   * Producers, consumers and browsers are unregistered by their long ID, not by context object.
   */
  public void unregisterProducerContext(long id) 
    throws JMSException;
  
  /**
   * Returns an array of ProducerContext objects that are currently registered
   * in the RegistryService.
   * 
   * @return an array of ProducerContext objects
   */
  public ProducerContext[] getProducerContexts() throws JMSException;

  public ConsumerContext createConsumerContext(
    DestinationContext destinationContext) throws JMSException;
    
  public void registerConsumerContext(ConsumerContext consumerContext) 
    throws JMSException;
  
  public void unregisterConsumerContext(long id) 
    throws JMSException;
  
  public ConsumerContext getConsumerContext(long id) 
    throws JMSException;
  
  /**
   * Returns an array of ConsumerContext objects that are currently registered
   * in the RegistryService.
   * 
   * @return an array of ConsumerContext objects
   */
  public ConsumerContext[] getConsumerContexts() throws JMSException;

  public BrowserContext createBrowserContext(
    DestinationContext destinationContext) throws JMSException;
  
  public void registerBrowserContext(BrowserContext browserContext) 
    throws JMSException;
  
  public void unregisterBrowserContext(long id) 
    throws JMSException;
  
  public BrowserContext getBrowserContext(long id) 
    throws JMSException;
  
  /**
   * Returns an array of BrowserContext objects that are currently registered
   * in the RegistryService.
   * 
   * @return an array of BrowserContext objects
   */
  public BrowserContext[] getBrowserContexts() throws JMSException;

  /**
   * clears all current bindings (in controller context)
   */
  public void clear() throws JMSException;

}
