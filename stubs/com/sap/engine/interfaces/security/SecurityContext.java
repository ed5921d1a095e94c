// Stand-in for the application-server host's security service: the service root (object registry
// name "security") and the view of one policy configuration.
package com.sap.engine.interfaces.security;

public interface SecurityContext {
  AuthorizationContext getAuthorizationContext();
  ModificationContext getModificationContext();
  /** The registered policy configuration of that name, or null. */
  SecurityContext getPolicyConfigurationContext(String name);
  UserStoreContext getUserStoreContext();
  void registerPolicyConfiguration(String name);
  void unregisterPolicyConfiguration(String name);
}
