// Stand-in for the application-server host's security service: a protected resource with its
// actions and instances.
package com.sap.engine.interfaces.security.resource;

public interface ResourceHandle {
  void createAction(String action);
  void createInstance(String instance);
  void removeInstance(String instance);
}
