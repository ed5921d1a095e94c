/*
 * Like BaseContext but with a long ID and no initialize step.
 */
package com.sap.jms.server.context;

import javax.jms.JMSException;

public interface BaseContextLong extends RootContext {

  public long getID();

  public void close() throws JMSException;

}
