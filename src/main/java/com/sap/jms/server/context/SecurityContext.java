/*
 * Contract exposing a caller's principal and subject and applying that security identity to the
 * current thread.
 */
package com.sap.jms.server.context;

import java.security.Principal;

import javax.security.auth.Subject;

public interface SecurityContext extends RootContext {

  public Principal getPrincipal();

  public Subject getUserSubject();

  public void setSecurityInThread();
}
