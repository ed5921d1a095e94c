/*
 * Contract for a server-side JMS connection. It holds a lifecycle state with start, stop, abort
 * and exit, usage and byte statistics, and links to its server instance, service and security
 * contexts. It also keeps registries of its sessions and destinations and the destination IDs of
 * its durable subscriptions.
 */
package com.sap.jms.server.context;

import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

import javax.jms.JMSException;

public interface ConnectionContext extends BaseContext {

  /**
   * State codes 0 to 4 returned by getState; interface fields are implicitly static, so every
   * implementation shares these values.
   */
  public final byte CLOSED = 0x0;

  public final byte OPENED = 0x1;

  public final byte ABORTED = 0x2;

  public final byte STARTED = 0x3;

  public final byte STOPPED = 0x4;

  
    
  /**
   * Two distinct type codes with values 1 and 2.
   */
  public final byte DISPATCHER = 1;
    
  public final byte SERVER     = 2;

  
  public byte getState();

  public boolean isStarted();

  public void start() throws JMSException;

  public void stop() throws JMSException;

  public void abort();

  public void exit() throws JMSException;

  public long getTimestampOfLastUsage();

  public long getNumBytesReceived();

  public long getNumBytesSent();

  public int getProxyID();

  public JMSServerInstance getJMSServerInstance();

  public BaseServiceContext getServiceContext();

  public void setServiceContext(BaseServiceContext serviceContext);

  public SecurityContext getSecurityContext();

  public void setSecurityContext(SecurityContext securityContext);

  /**
   * A session is registered with a type byte, and afterwards it is looked up and unregistered by
   * its int session ID.
   */
  public SessionContext registerSessionContext(byte type) throws JMSException;

  public SessionContext getSessionContext(int sessionID);

  public SessionContext[] getSessionContexts();

  public SessionContext unregisterSessionContext(int sessionID);

  public void registerDestinationContext(DestinationContext destinationContext);

  public DestinationContext getDestinationContext(int destinationID);

  public DestinationContext unregisterDestinationContext(DestinationContext destinationContext);

  public long getUniqueID();

  public void addDurableSubscription(int destinationID);

  public void removeDurableSubscription(int destinationID);
}
