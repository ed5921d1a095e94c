/*
 * Stand-in for the application-server host's security service ("security" in the object
 * registry), one per host. It answers from its own tables in memory: the users with their
 * passwords and properties, the groups, the host's own roles, and the policy configurations that
 * services register, each with its roles (or references to other roles) and its protected
 * resources with their actions, instances and the roles granted on them. A permission check asks
 * these tables for the Subject the check runs as (Subject.doAs), else for the calling thread's
 * session. Changes take effect at once; the tables live as long as the host.
 * The host's administrator (settings jms.admin.user and jms.admin.password) is in the group
 * "Administrators" of the role "administrators"; the user "Guest" is in the role "guests".
 */
package com.sap.engine.interfaces.security;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.interfaces.security.resource.ResourceAccessControlHandle;
import com.sap.engine.interfaces.security.resource.ResourceHandle;
import com.sap.engine.interfaces.security.userstore.UserStore;
import com.sap.engine.interfaces.security.userstore.context.GroupContext;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;

import java.io.Serializable;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.Subject;

public class HostSecurityContext implements SecurityContext, ModificationContext, UserStoreContext,
    UserStore, UserContext, GroupContext {

  public static final String ADMIN_USER = System.getProperty("jms.admin.user", "Administrator");

  private static final String ALL = "ALL";

  private final Hashtable users = new Hashtable();
  private final Hashtable groups = new Hashtable();
  private final Hashtable policies = new Hashtable();
  /** The host's own roles; a role reference to a policy not registered here leads to them. */
  private final Policy hostRoles = new Policy();

  public HostSecurityContext() {
    createUser(ADMIN_USER, System.getProperty("jms.admin.password", "admin"));
    createUser("Guest", "guest");
    Group administrators = new Group();
    administrators.users.add(ADMIN_USER);
    groups.put("Administrators", administrators);
    hostRoles.role("administrators").groups.add("Administrators");
    hostRoles.role("guests").users.add("Guest");
  }

  /** Adds a user (not locked) or replaces its password. */
  public void createUser(String name, String password) {
    users.put(name, new User(name, password.toCharArray()));
  }

  /** A session of the user, its subject holding the user's principal. */
  static SecuritySession sessionOf(String user) {
    Subject subject = new Subject();
    subject.getPrincipals().add(new HostPrincipal(user));
    return new Session(subject);
  }

  // SecurityContext of the host: its authorization context holds the host's roles.

  public AuthorizationContext getAuthorizationContext() {
    return hostRoles;
  }

  public ModificationContext getModificationContext() {
    return this;
  }

  public SecurityContext getPolicyConfigurationContext(String name) {
    return (SecurityContext) policies.get(name);
  }

  public UserStoreContext getUserStoreContext() {
    return this;
  }

  public synchronized void registerPolicyConfiguration(String name) {
    if (!policies.containsKey(name)) {
      policies.put(name, new Policy());
    }
  }

  public void unregisterPolicyConfiguration(String name) {
    policies.remove(name);
  }

  /** The tables are the host's only store, so modifications work on them directly. */
  public SecurityContext beginModifications(Configuration configuration) {
    return this;
  }

  public UserStore getActiveUserStore() {
    return this;
  }

  public UserContext getUserContext() {
    return this;
  }

  public GroupContext getGroupContext() {
    return this;
  }

  public UserInfo getUserInfo(String name) {
    return name == null ? null : (UserInfo) users.get(name);
  }

  public void fillSubject(UserInfo user, Subject subject) {
    if (user == null) {
      throw new SecurityException("No user to fill the subject with");
    }
    subject.getPrincipals().add(new HostPrincipal(user.getName()));
  }

  public Iterator getUsersOfGroup(String group) {
    return new ArrayList(group(group).users).iterator();
  }

  public Iterator getChildGroups(String group) {
    return new ArrayList(group(group).children).iterator();
  }

  private Group group(String name) {
    Group group = name == null ? null : (Group) groups.get(name);
    if (group == null) {
      throw new SecurityException("Unknown group " + name);
    }
    return group;
  }

  /** True if the user is a direct user of the group or of one of its sub-groups. */
  private boolean isInGroup(String name, String user) {
    Group group = (Group) groups.get(name);
    if (group == null) {
      return false;
    }
    if (group.users.contains(user)) {
      return true;
    }
    Object[] children = group.children.toArray();
    for (int i = 0; i < children.length; i++) {
      if (isInGroup((String) children[i], user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Names of the known users the caller runs as: the principals of the Subject of Subject.doAs,
   * else those of the thread's session.
   */
  private ArrayList callerNames() {
    Subject subject = Subject.getSubject(AccessController.getContext());
    if (subject == null) {
      SecuritySession session = HostSecurityContextObject.currentSession();
      subject = session == null ? null : session.getSubject();
    }
    ArrayList names = new ArrayList();
    if (subject != null) {
      Object[] principals = subject.getPrincipals().toArray();
      for (int i = 0; i < principals.length; i++) {
        String name = ((Principal) principals[i]).getName();
        if (users.containsKey(name)) {
          names.add(name);
        }
      }
    }
    return names;
  }

  /** A policy configuration: its roles and protected resources. */
  private class Policy implements SecurityContext, AuthorizationContext, SecurityRoleContext,
      ResourceContext {

    final Hashtable roles = new Hashtable();
    final Hashtable resources = new Hashtable();

    synchronized Role role(String name) {
      Role role = (Role) roles.get(name);
      if (role == null) {
        role = new Role(null, null);
        roles.put(name, role);
      }
      return role;
    }

    public AuthorizationContext getAuthorizationContext() {
      return this;
    }

    public ModificationContext getModificationContext() {
      return HostSecurityContext.this;
    }

    public SecurityContext getPolicyConfigurationContext(String name) {
      return HostSecurityContext.this.getPolicyConfigurationContext(name);
    }

    public UserStoreContext getUserStoreContext() {
      return HostSecurityContext.this;
    }

    public void registerPolicyConfiguration(String name) {
      HostSecurityContext.this.registerPolicyConfiguration(name);
    }

    public void unregisterPolicyConfiguration(String name) {
      HostSecurityContext.this.unregisterPolicyConfiguration(name);
    }

    public SecurityRoleContext getSecurityRoleContext() {
      return this;
    }

    public ResourceContext getSecurityResourceContext() {
      return this;
    }

    public void addSecurityRoleReference(String role, String policy, String targetRole) {
      roles.put(role, new Role(policy, targetRole));
    }

    public SecurityRole getSecurityRole(String name) {
      Role role = (Role) roles.get(name);
      return role == null ? null : role.resolve();
    }

    public synchronized void createResource(String name) {
      if (!resources.containsKey(name)) {
        resources.put(name, new Resource(this));
      }
    }

    public ResourceHandle getResourceHandle(String name) {
      return (ResourceHandle) resources.get(name);
    }
  }

  /** A role with its users and groups, or a reference to a role of another policy. */
  private class Role implements SecurityRole {

    final Vector users = new Vector();
    final Vector groups = new Vector();
    final String policy;
    final String target;

    Role(String policy, String target) {
      this.policy = policy;
      this.target = target;
    }

    /** The role this one stands for, or null if that role does not exist. */
    Role resolve() {
      if (target == null) {
        return this;
      }
      Policy referenced = (Policy) policies.get(policy);
      Role role = (Role) (referenced == null ? hostRoles : referenced).roles.get(target);
      return role == null ? null : role.resolve();
    }

    public String[] getUsers() {
      return (String[]) users.toArray(new String[0]);
    }

    public String[] getGroups() {
      return (String[]) groups.toArray(new String[0]);
    }

    boolean hasMember(String user) {
      if (users.contains(user)) {
        return true;
      }
      Object[] names = groups.toArray();
      for (int i = 0; i < names.length; i++) {
        if (isInGroup((String) names[i], user)) {
          return true;
        }
      }
      return false;
    }
  }

  /** A protected resource: its actions, instances and grants (role, action, instance). */
  private class Resource implements ResourceHandle, ResourceAccessControlHandle {

    final Policy policy;
    final Vector actions = new Vector();
    final Vector instances = new Vector();
    final Vector grants = new Vector();

    Resource(Policy policy) {
      this.policy = policy;
    }

    public synchronized void createAction(String action) {
      if (!actions.contains(action)) {
        actions.add(action);
      }
    }

    public synchronized void createInstance(String instance) {
      if (!instances.contains(instance)) {
        instances.add(instance);
      }
    }

    public void removeInstance(String instance) {
      instances.remove(instance);
    }

    public void grantSecurityRole(String role, String action, String instance) {
      grants.add(new String[] { role, action, instance });
    }

    public void checkPermission(String action, String instance) {
      if (!actions.contains(action)) {
        throw new AccessControlException("Unknown action " + action);
      }
      ArrayList names = callerNames();
      Object[] granted = grants.toArray();
      for (int i = 0; i < granted.length; i++) {
        String[] grant = (String[]) granted[i];
        if ((grant[1].equals(ALL) || grant[1].equals(action))
            && (grant[2].equals(ALL) || grant[2].equals(instance))) {
          SecurityRole role = policy.getSecurityRole(grant[0]);
          for (int j = 0; role != null && j < names.size(); j++) {
            if (((Role) role).hasMember((String) names.get(j))) {
              return;
            }
          }
        }
      }
      throw new AccessControlException("Access denied: " + action + " on " + instance + " for " + names);
    }
  }

  private static class Group {
    final Vector users = new Vector();
    final Vector children = new Vector();
  }

  private static class User implements UserInfo {

    private final String name;
    private final char[] password;
    private final Hashtable properties = new Hashtable();

    User(String name, char[] password) {
      this.name = name;
      this.password = password;
      properties.put(new Integer(12), new Integer(0));
    }

    public String getName() {
      return name;
    }

    public boolean checkPassword(char[] password) {
      return Arrays.equals(this.password, password);
    }

    public Object readUserProperty(int property) {
      return properties.get(new Integer(property));
    }
  }

  private static class HostPrincipal implements Principal, Serializable {

    private final String name;

    HostPrincipal(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public boolean equals(Object o) {
      return o instanceof HostPrincipal && ((HostPrincipal) o).name.equals(name);
    }

    public int hashCode() {
      return name.hashCode();
    }

    public String toString() {
      return name;
    }
  }

  private static class Session implements SecuritySession {

    private final Subject subject;

    Session(Subject subject) {
      this.subject = subject;
    }

    public Principal getPrincipal() {
      return (Principal) subject.getPrincipals().iterator().next();
    }

    public Subject getSubject() {
      return subject;
    }
  }
}
