/*
 * Common contract for contexts with an int ID that are initialized and closed.
 */
package com.sap.jms.server.context;

import javax.jms.JMSException;

public interface BaseContext extends RootContext {

  public int getID();

  public void initialize();

  public void close() throws JMSException;

}
