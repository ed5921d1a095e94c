// Stand-in for the application-server host's security service: the protected resources of a
// policy configuration, by name.
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.resource.ResourceHandle;

public interface ResourceContext {
  /** Adds the resource; an existing one is kept. */
  void createResource(String name);
  /** The handle also implements ResourceAccessControlHandle; null for an unknown resource. */
  ResourceHandle getResourceHandle(String name);
}
