// Stand-in for the application-server host's security service: the authorization part of a
// policy configuration, its roles and its protected resources.
package com.sap.engine.interfaces.security;

public interface AuthorizationContext {
  SecurityRoleContext getSecurityRoleContext();
  ResourceContext getSecurityResourceContext();
}
