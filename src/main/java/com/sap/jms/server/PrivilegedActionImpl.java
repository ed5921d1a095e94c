/*
 * Packages one of three privileged operations as a PrivilegedExceptionAction: an MBean invocation,
 * a resource permission check, or filling a Subject from a user record. Each constructor stores
 * only its own inputs and sets the type code. run() then dispatches on that code, and the fields
 * for the other two kinds stay null.
 */
package com.sap.jms.server;

import com.sap.engine.interfaces.security.resource.ResourceAccessControlHandle;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;

import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;

public class PrivilegedActionImpl implements PrivilegedExceptionAction {
    
    /**
     * Type codes set by the constructors; run() switches on them to pick which stored fields to
     * use.
     */
    private static final int MBEAN = 0;
    private static final int CHECK_PERMISSION = 1;
    private static final int FILL_SUBJECT = 2;
    
    /**
     * -1 matches no case in run(); each constructor replaces it with one of the codes above.
     */
    private int type = -1;
    
    private MBeanServer mbeanServer = null;
    private ObjectName mbean = null;
    private String name = null;
    private Object[] args = null;
    private String[] signature = null;

    private ResourceAccessControlHandle resource = null;
    private String action = null;
    private String instance = null;
    
    private UserContext userCtx = null;
    private UserInfo user = null;
    private Subject subject = null;
    
    public PrivilegedActionImpl(MBeanServer mbeanServer, ObjectName mbean, String name, Object[] args, String[] signature) {
      this.mbeanServer = mbeanServer;
      this.mbean = mbean;
      this.name = name;
      this.args = args;
      this.signature = signature;
      this.type = PrivilegedActionImpl.MBEAN;
    }
    
    public PrivilegedActionImpl(ResourceAccessControlHandle resource, String action, String instance) {
        this.resource = resource;
        this.action = action;
        this.instance = instance;
        this.type = PrivilegedActionImpl.CHECK_PERMISSION;
      }
    
    public PrivilegedActionImpl(UserContext userCtx, UserInfo user, Subject subject) {
        this.userCtx = userCtx;
        this.user = user;
        this.subject = subject;
        this.type = PrivilegedActionImpl.FILL_SUBJECT;
      }
    
    /* (non-Javadoc)
     * @see java.security.PrivilegedExceptionAction#run()
     */
    public Object run() throws Exception {
        // Only the MBean case returns a value, the result of invoke; the other two return null,
        // and exceptions from any of the calls propagate out of run() unchanged.
        switch(this.type) {
        case PrivilegedActionImpl.MBEAN:
            return this.mbeanServer.invoke(this.mbean, this.name, this.args, this.signature);
        case PrivilegedActionImpl.CHECK_PERMISSION:
            this.resource.checkPermission(this.action, this.instance);
            break;
        case PrivilegedActionImpl.FILL_SUBJECT:
            this.userCtx.fillSubject(this.user, this.subject);
            break;
        default:
            throw new Exception("PrivilegedAction type not supported " + this.type);
        }
        return null;
    }
}
