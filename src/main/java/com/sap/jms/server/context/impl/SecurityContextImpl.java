/*
 * Keeps a caller's Subject and the security session taken from the current thread's context at
 * construction, so the principal can be read later and the session put back into another thread.
 * Construct it on the thread whose session should be kept.
 */
package com.sap.jms.server.context.impl;

import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.jms.server.context.SecurityContext;

import java.security.Principal;

import javax.security.auth.Subject;

public class SecurityContextImpl extends RootContextImpl implements SecurityContext {
	
	private SecuritySession securitySession;
	
	private ThreadSystem threadSystem;
	
	private Subject subject;

	public SecurityContextImpl(Subject subject, ThreadSystem threadSystem) {
		this.subject = subject;
		this.threadSystem = threadSystem;
		// Without a thread system or thread context the session stays null, so getPrincipal
		// returns null and setSecurityInThread does nothing.
		if (threadSystem != null && threadSystem.getThreadContext() != null) {
		  Object security = ((ClientThreadContext)threadSystem.getThreadContext()).getContextObject("security");
		  this.securitySession = ((SecurityContextObject)security).getSession();
		}
	}

	public Principal getPrincipal() {
		return securitySession != null ? securitySession.getPrincipal() : null;
	}

	public Subject getUserSubject() {
		return subject;
	}
	
	public void setSecurityInThread() {
		if (threadSystem != null && securitySession != null && threadSystem.getThreadContext() != null) {
			// Puts the captured session into the calling thread's context under the same key used
			// by the constructor.
			Object security = ((ClientThreadContext)threadSystem.getThreadContext()).getContextObject("security");
		  ((SecurityContextObject)security).setSession(securitySession);
		}
	}

}
