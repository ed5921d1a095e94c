/*
 * Contract for one request being handled. It carries a state code from 0 to 2 set through setState
 * and links to the service, parent, connection, session and security contexts. It holds the
 * request packet and a response packet that is set later.
 */
package com.sap.jms.server.context;

import com.sap.jms.protocol.Packet;
import com.sap.jms.server.sessioncontainer.context.SessionContext;

public interface MessageContext extends RootContext {

  public final byte INITIAL = 0x0;

  public final byte INPROCESS = 0x1;

  public final byte PROCESSED = 0x2;

 

  public void setState(byte state);

  public byte getState();

  public BaseServiceContext getServiceContext();

  public BaseContext getParentContext();

  public ConnectionContext getConnectionContext();

  public SessionContext getSessionContext();

  public SecurityContext getSecurityContext();

  public Packet getRequest();

  public Packet getResponse();

  public void setResponse(Packet response);
}
