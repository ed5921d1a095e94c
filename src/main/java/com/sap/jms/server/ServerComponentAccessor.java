package com.sap.jms.server;

import com.sap.engine.frame.core.thread.ThreadSystem;

/**
 * The parts of the running JMS server that in-VM clients reach; set when the server container
 * starts.
 */
public class ServerComponentAccessor {

  public static JMSServerContainer container = null;
  public static ThreadSystem threadSystem = null;
  public static String hardwareID = null;
  public static String systemID = null;
}
