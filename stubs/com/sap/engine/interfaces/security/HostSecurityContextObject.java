/*
 * Stand-in for the application-server host's security service: the security context object of
 * one thread, made on that thread (see the host's thread contexts). Its session is the thread's
 * identity, by default the host's administrator; a permission check made without a Subject asks
 * for this session.
 */
package com.sap.engine.interfaces.security;

public class HostSecurityContextObject implements SecurityContextObject {

  private static final ThreadLocal CURRENT = new ThreadLocal();

  private volatile SecuritySession session = HostSecurityContext.sessionOf(HostSecurityContext.ADMIN_USER);

  public HostSecurityContextObject() {
    CURRENT.set(this);
  }

  /** The session of the calling thread's context object, or null if it has none. */
  static SecuritySession currentSession() {
    HostSecurityContextObject object = (HostSecurityContextObject) CURRENT.get();
    return object == null ? null : object.session;
  }

  public SecuritySession getSession() {
    return session;
  }

  public void setSession(SecuritySession session) {
    this.session = session;
  }
}
