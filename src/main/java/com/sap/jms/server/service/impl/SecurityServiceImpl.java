/*
 * Sets up and uses one authorization policy for each JMS server instance. The policy holds an
 * administration resource and four destination resources, each with named actions. The class also
 * checks usernames and passwords and checks actions against those resources. The static init must
 * run first, because every other method uses the security context and thread system it caches.
 * Policy and instance changes run inside a modification session opened on the instance's security
 * configuration. Each session ends with a commit, or with a rollback if an exception is thrown.
 * Once onSecurityInterfaceAvailable has loaded the resource handles into the instance fields, the
 * check methods pick a handle by destination type and run the check as the caller's subject.
 */
package com.sap.jms.server.service.impl;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.interfaces.security.ModificationContext;
import com.sap.engine.interfaces.security.ResourceContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.engine.interfaces.security.resource.ResourceAccessControlHandle;
import com.sap.engine.interfaces.security.resource.ResourceHandle;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.jms.JMSConstants;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.PrivilegedActionImpl;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.impl.SecurityContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerSecurityException;
import com.sap.jms.server.service.SecurityService;

import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.security.auth.Subject;

/**
 * The instance fields belong to one JMS server instance, while the static fields are shared by
 * every object of this class; the static modify method is synchronized on the class, so one lock
 * covers all instances.
 */
public class SecurityServiceImpl implements SecurityService, JMSConstants {
    
    /**
     * These action names are created on each destination resource and passed as the action in
     * destination checks. The consume action is the string consumer, so any stored grant must use
     * that exact spelling.
     */
    private static final String ACTION_DESTINATION_CONSUME = "consumer"; //$NON-NLS-1$
    private static final String ACTION_DESTINATION_PRODUCE = "produce"; //$NON-NLS-1$
    private static final String ACTION_DESTINATION_BROWSE = "browse"; //$NON-NLS-1$
    
    /**
     * These action names are created on the administration resource when the policy is built; the
     * four create checks below use only the create actions for queue, topic and their temporary
     * forms.
     */
    private static final String ACTION_ADMINISTRATION_CREATE_QUEUE = "create_queue"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_CREATE_SUBSCRIPTION = "create_subscription"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_CREATE_TEMPORARY_QUEUE = "create_temporary_queue"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_CREATE_TEMPORARY_TOPIC = "create_temporary_topic"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_CREATE_TOPIC = "create_topic"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_REMOVE_QUEUE = "remove_queue"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_REMOVE_SUBSCRIPTION = "remove_subscription"; //$NON-NLS-1$
    private static final String ACTION_ADMINISTRATION_REMOVE_TOPIC = "remove_topic"; //$NON-NLS-1$

    /**
     * These are set by getSecurityResources. The five handles stay null until
     * onSecurityInterfaceAvailable succeeds and are set back to null by
     * onSecurityInterfaceUnavailable, and checkPermission returns without checking when the handle
     * it gets is null.
     */
    private ResourceContext resource = null;
    private ResourceAccessControlHandle administrationResource = null;
    private ResourceAccessControlHandle queueResource = null;
    private ResourceAccessControlHandle temporaryQueueResource = null;
    private ResourceAccessControlHandle temporaryTopicResource = null;
    private ResourceAccessControlHandle topicResource = null;
    
    private JMSServerInstance jmsInstance = null;
    
    /**
     * These are set once by init and used by every instance: security for policy, user store and
     * modification access, and threads for each SecurityContextImpl that checkAuthentication
     * returns.
     */
    private static ThreadSystem threads = null;
    private static SecurityContext security = null;

    public SecurityServiceImpl(JMSServerInstance jmsInstance) {
        this.jmsInstance = jmsInstance;
    }

    /**
     * Later calls do nothing once security is non-null, so the first environment passed in is the
     * one kept. The environment must also be a ServiceContext for the thread system cast to
     * succeed.
     */
    public static void init(ApplicationServiceContext environment) {
        if (security != null){
            return;
        }
        security = (SecurityContext) environment.getContainerContext().getObjectRegistry().getProvidedInterface("security"); //$NON-NLS-1$
        threads = ((ServiceContext) environment).getCoreContext().getThreadSystem();
    }
    
    /**
     * For example, an instance named a gives the policy name service.jms.a.authorization.
     * Creation, lookup and unregistering all derive the name through this method, so they stay in
     * step.
     */
    private static String getPolicyName(String instance_name) {
        return new StringBuffer().append("service.jms.").append(instance_name).append(".authorization").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Makes sure the policy exists, building it on first use, and then caches its resource
     * handles. Any failure in either step, including the configuration lookup, is wrapped as
     * SECURITY_RESOURCES_EXCEPTION.
     */
    public void onSecurityInterfaceAvailable() throws JMSException {
        try {
            
            // Obtain policy
            SecurityContext policy = null;
            // The instance info supplies the instance name used to derive the policy name and the
            // security configuration that any modification session is opened on.
            JMSServerInstanceMBean info = jmsInstance.getServiceContext().getConfigurationService().getInstanceInfo();
            policy = checkAndCreateSecurityResources(info);

            // Get security resources
            getSecurityResources(policy);
        } catch (Exception e) {
            throw new JMSServerException(JMSExceptionEnum.SECURITY_RESOURCES_EXCEPTION, e);
        }
    }

    /**
     * This static entry makes sure the policy for the given instance exists without loading
     * handles into any object, so it can run when no SecurityServiceImpl is at hand.
     */
    public static void createSecurityResourcesForInstance(JMSServerInstanceMBean info) throws JMSException {
        try {
            checkAndCreateSecurityResources(info);
        } catch (Exception e) {
            throw new JMSServerException(JMSExceptionEnum.SECURITY_RESOURCES_EXCEPTION, e);
        }
    }

    /**
     * Looks the policy up through the shared context, and builds the whole resource tree only when
     * that lookup returns null. After building, it reads the policy again through the shared
     * context, so the caller gets it from the same place as a policy that already existed.
     */
    private static SecurityContext checkAndCreateSecurityResources(JMSServerInstanceMBean info) throws Exception {
        
        String policyName = getPolicyName(info.getInstanceName());
        SecurityContext policy = null;

        // Check if the Security configuration exists for the current JMS server instance
        policy = security.getPolicyConfigurationContext(policyName);
        
        // If it does not exist, create the resources' hierarchy for the current JMS server instance
        if (policy == null) {
            createSecurityResources(info, policy, policyName);
            policy = security.getPolicyConfigurationContext(policyName);
        }

        return policy;
    }
    
    /**
     * Opens a modification session on the instance's security configuration. Every caller here
     * ends that session with info.commitSecurityInfoConfiguration or, when an exception is thrown,
     * info.rollbackSecurityInfoConfiguration.
     */
    private static SecurityContext getModificationContext(JMSServerInstanceMBean info) throws JMSException {
        Configuration securityConfig = info.getSecurityInfoConfiguration();
        ModificationContext modificationContext = security.getModificationContext();
        return modificationContext.beginModifications(securityConfig);
    }

    /**
     * Builds the full tree in one session: it registers the policy, maps two roles, and creates
     * the administration resource and four destination resources with their actions, granting both
     * roles on each. The policy parameter only decides whether registration is needed. Any
     * exception rolls back the session and is rethrown, so a partly built tree is not committed.
     */
    private static void createSecurityResources(JMSServerInstanceMBean info, SecurityContext policy, String policyName) throws Exception {
        
        try {
            SecurityRoleContext roles = null;
            SecurityContext security_mc = getModificationContext(info);
            
            // Register policy configuration context and assign security roles to it
            if (policy == null) {
                security_mc.registerPolicyConfiguration(policyName);
            }

            
            // The policy is read from the modification context, not the shared one, so the roles
            // and resources below are added in the same session as the registration.
            policy = security_mc.getPolicyConfigurationContext(policyName);
            roles = policy.getAuthorizationContext().getSecurityRoleContext();
            // TODO : check if this use is correct!!!
            roles.addSecurityRoleReference("administrators", "SAP-J2EE-Engine", "administrators"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            roles.addSecurityRoleReference("clients", "SAP-J2EE-Engine", "guests"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // Create security resources
            ResourceContext resource = policy.getAuthorizationContext().getSecurityResourceContext();
            // The administration resource gets no per-destination instances, which is why the
            // create checks pass ALL as the instance name.
            resource.createResource("administration"); //$NON-NLS-1$

            // Create for the administration resource the following actions
            ResourceHandle handle = resource.getResourceHandle("administration"); //$NON-NLS-1$
            handle.createAction(ACTION_ADMINISTRATION_CREATE_QUEUE);
            handle.createAction(ACTION_ADMINISTRATION_CREATE_SUBSCRIPTION);
            handle.createAction(ACTION_ADMINISTRATION_CREATE_TEMPORARY_QUEUE);
            handle.createAction(ACTION_ADMINISTRATION_CREATE_TEMPORARY_TOPIC);
            handle.createAction(ACTION_ADMINISTRATION_CREATE_TOPIC);
            handle.createAction(ACTION_ADMINISTRATION_REMOVE_QUEUE);
            handle.createAction(ACTION_ADMINISTRATION_REMOVE_SUBSCRIPTION);
            handle.createAction(ACTION_ADMINISTRATION_REMOVE_TOPIC);

            // The handle for the same name is fetched again and cast to
            // ResourceAccessControlHandle so that roles can be granted on it. Each destination
            // resource below repeats this pattern.
            ResourceAccessControlHandle administrationResource = (ResourceAccessControlHandle) resource.getResourceHandle("administration"); //$NON-NLS-1$
            administrationResource.grantSecurityRole("administrators", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            administrationResource.grantSecurityRole("clients", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Only the queue and topic resources later get one instance for each named
            // destination, through modifyRuntimeResourceForDestination; the temporary resources
            // get no instances from this class.
            resource.createResource("queue"); //$NON-NLS-1$

            // Create for the queue resource the following actions
            handle = resource.getResourceHandle("queue"); //$NON-NLS-1$
            handle.createAction(ACTION_DESTINATION_CONSUME);
            handle.createAction(ACTION_DESTINATION_PRODUCE);
            handle.createAction(ACTION_DESTINATION_BROWSE);

            ResourceAccessControlHandle queueResource = (ResourceAccessControlHandle) resource.getResourceHandle("queue"); //$NON-NLS-1$
            queueResource.grantSecurityRole("administrators", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            queueResource.grantSecurityRole("clients", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            
            resource.createResource("temporaryQueue"); //$NON-NLS-1$

            // Create for the temporary queue resource the following actions
            handle = resource.getResourceHandle("temporaryQueue"); //$NON-NLS-1$
            handle.createAction(ACTION_DESTINATION_CONSUME);
            handle.createAction(ACTION_DESTINATION_PRODUCE);
            handle.createAction(ACTION_DESTINATION_BROWSE);

            ResourceAccessControlHandle temporaryQueueResource = (ResourceAccessControlHandle) resource.getResourceHandle("temporaryQueue"); //$NON-NLS-1$
            temporaryQueueResource.grantSecurityRole("administrators", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            temporaryQueueResource.grantSecurityRole("clients", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            
            resource.createResource("topic"); //$NON-NLS-1$

            // Create for the topic resource the following actions
            handle = resource.getResourceHandle("topic"); //$NON-NLS-1$
            handle.createAction(ACTION_DESTINATION_CONSUME);
            handle.createAction(ACTION_DESTINATION_PRODUCE);
            handle.createAction(ACTION_DESTINATION_BROWSE);

            ResourceAccessControlHandle topicResource = (ResourceAccessControlHandle) resource.getResourceHandle("topic"); //$NON-NLS-1$
            topicResource.grantSecurityRole("administrators", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            topicResource.grantSecurityRole("clients", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            
            resource.createResource("temporaryTopic"); //$NON-NLS-1$
            // Create for the temporary topic resource the following actions
            handle = resource.getResourceHandle("temporaryTopic"); //$NON-NLS-1$
            handle.createAction(ACTION_DESTINATION_CONSUME);
            handle.createAction(ACTION_DESTINATION_PRODUCE);
            handle.createAction(ACTION_DESTINATION_BROWSE);

            ResourceAccessControlHandle temporaryTopicResource = (ResourceAccessControlHandle) resource.getResourceHandle("temporaryTopic"); //$NON-NLS-1$
            temporaryTopicResource.grantSecurityRole("administrators", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            temporaryTopicResource.grantSecurityRole("clients", "ALL", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$


            // Commits all of the above together. If any earlier step throws, this line is skipped
            // and the catch rolls back.
            info.commitSecurityInfoConfiguration();
        }
        catch(Exception e){
            info.rollbackSecurityInfoConfiguration();
            throw e;
        }
    }

    /**
     * The resource names must match the names used in createSecurityResources exactly, or the
     * handles loaded here will not refer to the resources that were built.
     */
    private void getSecurityResources(SecurityContext policy) {
        resource = policy.getAuthorizationContext().getSecurityResourceContext();
        administrationResource = (ResourceAccessControlHandle) resource.getResourceHandle("administration"); //$NON-NLS-1$
        queueResource = (ResourceAccessControlHandle) resource.getResourceHandle("queue"); //$NON-NLS-1$
        temporaryQueueResource = (ResourceAccessControlHandle) resource.getResourceHandle("temporaryQueue"); //$NON-NLS-1$
        topicResource = (ResourceAccessControlHandle) resource.getResourceHandle("topic"); //$NON-NLS-1$
        temporaryTopicResource = (ResourceAccessControlHandle) resource.getResourceHandle("temporaryTopic"); //$NON-NLS-1$
    }

    /**
     * Adds this server instance's destination as an instance under the queue or topic resource of
     * its policy.
     */
    public void createRuntimeResource(String destination_name, boolean is_queue) throws JMSException {
        JMSServerInstanceMBean info = jmsInstance.getServiceContext().getConfigurationService().getInstanceInfo();
        createRuntimeResourceForDestination(info, jmsInstance.getInstanceName(), destination_name, is_queue);
    }
    
    public void removeRuntimeResource(String destination_name, boolean is_queue) throws JMSException {
        JMSServerInstanceMBean info = jmsInstance.getServiceContext().getConfigurationService().getInstanceInfo();
        removeRuntimeResourceForDestination(info, jmsInstance.getInstanceName(), destination_name, is_queue);
    }
    
    /**
     * These static forms take the instance info and instance name explicitly, so destination
     * instances can be created or removed without a service object.
     */
    public static void createRuntimeResourceForDestination(JMSServerInstanceMBean info, String instance_name, String destination_name, boolean is_queue) throws JMSException {
        modifyRuntimeResourceForDestination(info, instance_name, destination_name, is_queue, true);
    }

    public static void removeRuntimeResourceForDestination(JMSServerInstanceMBean info, String instance_name, String destination_name, boolean is_queue) throws JMSException {
        modifyRuntimeResourceForDestination(info, instance_name, destination_name, is_queue, false);
    }

    /**
     * It is synchronized on the class, so only one create or remove session is open at a time for
     * all server instances. Because the instance change has its own catch, the session is still
     * committed when that change throws. Only failures in opening the session, looking up the
     * handle or committing lead to a rollback and a wrapped exception.
     */
    private static synchronized void modifyRuntimeResourceForDestination(final JMSServerInstanceMBean info, final String instance_name, final String destination_name, final boolean is_queue,  final boolean should_create) throws JMSException {
        
        try {
            // is_queue chooses the resource: true gives queue and false gives topic. No temporary
            // resource is ever selected here.
            String resource_name = is_queue ? "queue" : "topic"; //$NON-NLS-1$ //$NON-NLS-2$
            ResourceContext resource = getModificationResource(info, instance_name);

            ResourceHandle handle = resource.getResourceHandle(resource_name);
            try {
                
                if (should_create) {
                    handle.createInstance(destination_name);
                }
                else {
                    handle.removeInstance(destination_name);
                }
                
            }catch (Exception e){
                // failures on creating or removing the instance are ignored
            }
            // The commit runs whether or not the instance change above succeeded.
            info.commitSecurityInfoConfiguration();
        } catch (Exception e) {
            info.rollbackSecurityInfoConfiguration();
            throw new JMSServerException(JMSExceptionEnum.SECURITY_RESOURCES_EXCEPTION, e);
        }
    }

    
    
    /**
     * Opens a new modification session and returns the resource context of the instance's policy
     * inside that session. The caller owns the session and must commit or roll back through the
     * same info.
     */
    private static ResourceContext getModificationResource(JMSServerInstanceMBean info, String instance_name) throws Exception {
        SecurityContext security_mc = getModificationContext(info);
        SecurityContext policy = security_mc.getPolicyConfigurationContext(getPolicyName(instance_name));
        return policy.getAuthorizationContext().getSecurityResourceContext();
    }
    
    /**
     * Unregisters the policy directly through the shared context. No modification session is
     * opened and no commit is made.
     */
    public void removeInstancePolicyConfig(String instance_name) {
        security.unregisterPolicyConfiguration(getPolicyName(instance_name));
    }
    
    /**
     * After this call every check resolves to a null handle and returns without checking. The
     * resource context field is not cleared.
     */
    public void onSecurityInterfaceUnavailable() {
        administrationResource = null;
        queueResource = null;
        temporaryQueueResource = null;
        topicResource = null;
        temporaryTopicResource = null;
    }

    /**
     * Looks the user up in the active user store and runs a privileged action with a new subject,
     * then checks the password and the lock status. A failed lookup or action, a null password and
     * a wrong password all raise CHECK_SECURITY_AUTHENTICATION with the username. A locked user
     * raises CHECK_USER_LOCKED. On success the subject is wrapped with the shared thread system.
     */
    public com.sap.jms.server.context.SecurityContext checkAuthentication(String username, String password) throws JMSSecurityException {

        UserInfo user = null;
        Subject subject = null;

        try {

            // TODO : Find another way for user authentication!!!
            UserContext userCtx = security.getUserStoreContext().getActiveUserStore().getUserContext();
            user = userCtx.getUserInfo(username);
            // The subject is created empty here, passed to the privileged action with the user
            // context and user, and is the same object that goes into the returned context.
            subject = new Subject();
            AccessController.doPrivileged(new PrivilegedActionImpl(userCtx, user, subject));
        } catch (Exception se) {
            throw new JMSServerSecurityException(JMSExceptionEnum.CHECK_SECURITY_AUTHENTICATION, new Object[] { username }, se);
        }

        // The password is checked before the lock status. A locked user who gives a wrong password
        // therefore gets the authentication error, not the locked error.
        if (password != null && user.checkPassword(password.toCharArray())) {
            // user property 12 holds the lock status, 0 means not locked
            if (user.readUserProperty(12).equals(new Integer(0))) {
                return new SecurityContextImpl(subject, threads);
            }
            else {
                throw new JMSServerSecurityException(JMSExceptionEnum.CHECK_USER_LOCKED, new Object[] { username });
            }
        }
        else {
            throw new JMSServerSecurityException(JMSExceptionEnum.CHECK_SECURITY_AUTHENTICATION, new Object[] { username });
        }
    }

    /**
     * The certificate argument is not read.
     */
    public com.sap.jms.server.context.SecurityContext checkAuthentication(byte[] certificate) throws JMSSecurityException {
        // No certificate can be verified here, so none authenticates a client
        throw new JMSServerSecurityException(JMSExceptionEnum.CHECK_SECURITY_AUTHENTICATION, null);
    }

    /**
     * Each destination check picks a handle from the destination's queue and temporary flags and
     * uses the destination name as the instance name.
     */
    public void checkDestinationConsumePermission(com.sap.jms.server.context.SecurityContext security_context, DestinationContext destination_context) throws JMSSecurityException {
        checkPermission(security_context, getAccessControl(destination_context), ACTION_DESTINATION_CONSUME, destination_context.getName());
    }

    public void checkDestinationProducePermission(com.sap.jms.server.context.SecurityContext security_context, DestinationContext destination_context) throws JMSSecurityException {
        checkPermission(security_context, getAccessControl(destination_context), ACTION_DESTINATION_PRODUCE, destination_context.getName());
    }

    public void checkDestinationBrowsePermission(com.sap.jms.server.context.SecurityContext security_context, DestinationContext destination_context) throws JMSSecurityException {
        checkPermission(security_context, getAccessControl(destination_context), ACTION_DESTINATION_BROWSE, destination_context.getName());
    }

    /**
     * Each create check goes against the administration resource with the instance name ALL, so it
     * does not depend on any destination.
     */
    public void checkCreateQueuePermission(com.sap.jms.server.context.SecurityContext security_context) throws JMSSecurityException {
        checkPermission(security_context, administrationResource, ACTION_ADMINISTRATION_CREATE_QUEUE, "ALL"); //$NON-NLS-1$
    }

    public void checkCreateTemporaryQueuePermission(com.sap.jms.server.context.SecurityContext security_context) throws JMSSecurityException {
        checkPermission(security_context, administrationResource, ACTION_ADMINISTRATION_CREATE_TEMPORARY_QUEUE, "ALL"); //$NON-NLS-1$
    }

    public void checkCreateTopicPermission(com.sap.jms.server.context.SecurityContext security_context) throws JMSSecurityException {
        checkPermission(security_context, administrationResource, ACTION_ADMINISTRATION_CREATE_TOPIC, "ALL"); //$NON-NLS-1$
    }

    public void checkCreateTemporaryTopicPermission(com.sap.jms.server.context.SecurityContext security_context) throws JMSSecurityException {
        checkPermission(security_context, administrationResource, ACTION_ADMINISTRATION_CREATE_TEMPORARY_TOPIC, "ALL"); //$NON-NLS-1$
    }

    /**
     * Binds the caller's context to the current thread, then returns without a check when no
     * handle is loaded or the context has no principal. With a subject, the handle's check runs
     * inside Subject.doAs, and a checked failure arrives wrapped in a PrivilegedActionException.
     * Without a subject it runs directly. Both kinds of failure become CHECK_SECURITY_PERMISSION
     * with the action and instance name, with the cause linked.
     */
    private final void checkPermission(com.sap.jms.server.context.SecurityContext security_context, ResourceAccessControlHandle resource, String action, String instance) throws JMSSecurityException {
        Subject subject = null;
        
        if (security_context != null) {
            // The thread binding runs before the early return below, so it happens even when no
            // check is made.
            security_context.setSecurityInThread();
            subject = security_context.getUserSubject();
        }
        
        if (resource == null || security_context.getPrincipal() == null) {
            return;
        }
        
        try {
            if(subject != null) {
                Subject.doAs(subject, new PrivilegedActionImpl(resource, action, instance));
            }
            else {
                resource.checkPermission(action, instance);
            }
        } 
        catch (PrivilegedActionException pae) {
            JMSServerSecurityException exception = new JMSServerSecurityException(JMSExceptionEnum.CHECK_SECURITY_PERMISSION, new Object[] { action, instance });
            // getException unwraps the checked exception thrown inside the action, so the linked
            // cause is that exception and not the PrivilegedActionException around it.
            exception.setLinkedException(pae.getException());
            throw exception;
        } 
        catch (SecurityException se) {
            JMSServerSecurityException exception = new JMSServerSecurityException(JMSExceptionEnum.CHECK_SECURITY_PERMISSION, new Object[] { action, instance });
            exception.setLinkedException(se);
            throw exception;
        }
    }

    /**
     * A temporary queue maps to temporaryQueueResource, any other queue to queueResource, a
     * temporary topic to temporaryTopicResource, and any other topic to topicResource. The handle
     * returned is null before setup or after onSecurityInterfaceUnavailable.
     */
    private final ResourceAccessControlHandle getAccessControl(DestinationContext destination_context) {
        if (destination_context.isQueue()) {
            if (destination_context.isTemporary()) {
                return temporaryQueueResource;
            }
            else {
                return queueResource;
            }
        }
        else {
            if (destination_context.isTemporary()) {
                return temporaryTopicResource;
            }
            else {
                return topicResource;
            }
        }
    }
    
}
