// Stand-in for the application-server host's security service: an authenticated session.
package com.sap.engine.interfaces.security;

import java.security.Principal;

import javax.security.auth.Subject;

public interface SecuritySession {
  Principal getPrincipal();
  Subject getSubject();
}
