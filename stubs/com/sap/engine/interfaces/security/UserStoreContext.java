// Stand-in for the application-server host's security service: the user stores.
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.userstore.UserStore;

public interface UserStoreContext {
  UserStore getActiveUserStore();
}
