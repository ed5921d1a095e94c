// Stand-in for the application-server host's security service: the users of a user store.
package com.sap.engine.interfaces.security.userstore.context;

import javax.security.auth.Subject;

public interface UserContext {
  /** Null for an unknown user. */
  UserInfo getUserInfo(String name);
  /** Adds the user's principal to the subject; throws SecurityException for no user. */
  void fillSubject(UserInfo user, Subject subject);
}
