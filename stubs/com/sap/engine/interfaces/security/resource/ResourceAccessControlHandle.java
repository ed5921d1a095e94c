// Stand-in for the application-server host's security service: the access control of a protected
// resource.
package com.sap.engine.interfaces.security.resource;

public interface ResourceAccessControlHandle {
  /** Action and instance may be "ALL". */
  void grantSecurityRole(String role, String action, String instance);
  /**
   * Throws java.security.AccessControlException unless the caller (the Subject of Subject.doAs,
   * else the thread's session) is in a role granted the action on the instance.
   */
  void checkPermission(String action, String instance);
}
