// Stand-in for the application-server host's security service: a security role with the users
// and groups mapped to it.
package com.sap.engine.interfaces.security;

public interface SecurityRole {
  String[] getUsers();
  String[] getGroups();
}
