// Stand-in for the application-server host's security service: the groups of a user store.
package com.sap.engine.interfaces.security.userstore.context;

import java.util.Iterator;

public interface GroupContext {
  /** Names of the group's direct users; throws SecurityException for an unknown group. */
  Iterator getUsersOfGroup(String group);
  /** Names of the group's direct sub-groups; throws SecurityException for an unknown group. */
  Iterator getChildGroups(String group);
}
