// Stand-in for the application-server host: the service container of a node.
package com.sap.engine.frame.container;

import com.sap.engine.frame.container.registry.ObjectRegistry;

public interface ServiceContainerContext {
  ObjectRegistry getObjectRegistry();
}
