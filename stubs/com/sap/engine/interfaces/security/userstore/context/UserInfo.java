// Stand-in for the application-server host's security service: one user of a user store.
package com.sap.engine.interfaces.security.userstore.context;

public interface UserInfo {
  String getName();
  boolean checkPassword(char[] password);
  /** Property 12 is the lock state: Integer 0 when the user is not locked. */
  Object readUserProperty(int property);
}
