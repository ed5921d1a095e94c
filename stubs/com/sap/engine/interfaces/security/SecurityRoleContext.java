// Stand-in for the application-server host's security service: the roles of a policy
// configuration.
package com.sap.engine.interfaces.security;

public interface SecurityRoleContext {
  /** Adds a role that stands for the role targetRole of the policy configuration policy. */
  void addSecurityRoleReference(String role, String policy, String targetRole);
  /** Null for an unknown role. */
  SecurityRole getSecurityRole(String name);
}
