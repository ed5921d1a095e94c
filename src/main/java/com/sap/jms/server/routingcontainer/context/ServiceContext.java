package com.sap.jms.server.routingcontainer.context;

import com.sap.jms.server.context.BaseServiceContext;

/**
 * This interface is used by the supported architectural tier of the JMS server
 * to communicate its own context to the Routing Container
 *
 */
public interface ServiceContext
  extends BaseServiceContext {
}
