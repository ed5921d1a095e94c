// Stand-in for the application-server host's security service: a user store, its users and groups.
package com.sap.engine.interfaces.security.userstore;

import com.sap.engine.interfaces.security.userstore.context.GroupContext;
import com.sap.engine.interfaces.security.userstore.context.UserContext;

public interface UserStore {
  UserContext getUserContext();
  GroupContext getGroupContext();
}
