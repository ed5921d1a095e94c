package com.sap.jms.server.routingcontainer.context.impl;

import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.impl.BaseServiceContextImpl;
import com.sap.jms.server.routingcontainer.context.ServiceContext;

/**
 * Class has no own fields. The ServiceContext is only a group interface for the
 * bundled service interfaces
 * 
 */
public class ServiceContextImpl
  extends BaseServiceContextImpl
  implements ServiceContext {
  
  /**
   * This is the constructor.
   * 
   * @param service_context [BaseServiceContext] The context that holds the
   *            service implementations
   */
  public ServiceContextImpl(BaseServiceContext service_context) {
    // All service implementations come from the given context; this class adds none of its own, so
    // ServiceContext serves only as a grouping type.
    super(service_context);
  }
}
