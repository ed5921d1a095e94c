// Stand-in for the application-server host's security service: the security session a thread
// runs with.
package com.sap.engine.interfaces.security;

public interface SecurityContextObject {
  SecuritySession getSession();
  void setSession(SecuritySession session);
}
