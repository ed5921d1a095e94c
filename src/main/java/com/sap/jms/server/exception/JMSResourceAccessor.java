package com.sap.jms.server.exception;

import com.sap.jms.util.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Accessor of the message texts of the JMS server, with the trace location that the service
 * gives it at start.
 */
public class JMSResourceAccessor extends ResourceAccessor {

  public static Location tracer = null;

  private static final JMSResourceAccessor instance = new JMSResourceAccessor();

  public static void init(Category category, Location tracer) {
    JMSResourceAccessor.tracer = tracer;
  }

  public static ResourceAccessor getResourceAccessor() {
    return instance;
  }
}
