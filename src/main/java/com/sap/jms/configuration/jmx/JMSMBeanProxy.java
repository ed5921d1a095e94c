package com.sap.jms.configuration.jmx;

import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.PrivilegedActionImpl;
import com.sap.jms.server.service.LogService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.PrivilegedActionException;

import javax.jms.JMSException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * Proxy of a registered configuration MBean: every method of its interface is invoked through
 * the MBean server, as the security subject set here, and listeners are added to and removed from
 * the registered MBean. The static settings apply to all proxies.
 */
public class JMSMBeanProxy implements InvocationHandler {

	private static LogService logService = null;

	private static Subject securitySubject = null;

	private MBeanServer mbeanServer;

	private ObjectName name;

	/**
	 * The proxies need nothing of the container.
	 */
	public static void setContainer(JMSServerContainer jmsServerContainer) {
	}

	/**
	 * Failed calls are logged there while it is set.
	 */
	public static void setLogService(LogService log) {
		logService = log;
	}

	/**
	 * The subject the MBean calls run as; null runs them without one.
	 */
	public static void setSecuritySubject(Subject subject) {
		securitySubject = subject;
	}

	/**
	 * @return a proxy implementing the interface for the MBean of that name
	 */
	public static Object newProxy(MBeanServer mbeanServer, ObjectName name, Class mbeanInterface) {
		return Proxy.newProxyInstance(mbeanInterface.getClassLoader(), new Class[] { mbeanInterface },
			new JMSMBeanProxy(mbeanServer, name));
	}

	private JMSMBeanProxy(MBeanServer mbeanServer, ObjectName name) {
		this.mbeanServer = mbeanServer;
		this.name = name;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String operation = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if (operation.equals("equals")) {
				return Boolean.valueOf(proxy == args[0]);
			}
			return operation.equals("hashCode") ? (Object) new Integer(System.identityHashCode(proxy)) : name.toString();
		}
		try {
			if (operation.equals("addNotificationListener")) {
				mbeanServer.addNotificationListener(name, (NotificationListener) args[0], (NotificationFilter) args[1], args[2]);
				return null;
			}
			if (operation.equals("removeNotificationListener")) {
				try {
					mbeanServer.removeNotificationListener(name, (NotificationListener) args[0]);
				} catch (InstanceNotFoundException e) {
					throw new ListenerNotFoundException(name + " is no longer registered");
				}
				return null;
			}
			Class[] types = method.getParameterTypes();
			String[] signature = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				signature[i] = types[i].getName();
			}
			try {
				return Subject.doAs(securitySubject, new PrivilegedActionImpl(mbeanServer, name, operation, args, signature));
			} catch (PrivilegedActionException e) {
				Throwable t = e.getException();
				throw (t instanceof MBeanException) ? ((MBeanException) t).getTargetException() : t;
			}
		} catch (Throwable t) {
			if (logService != null) {
				logService.exception("JMSMBeanProxy." + operation, t);
			}
			if (t instanceof JMSException || t instanceof RuntimeException || t instanceof Error
					|| t instanceof ListenerNotFoundException) {
				throw t;
			}
			JMSException jmse = new JMSException(name + ": " + operation + " failed: " + t);
			jmse.setLinkedException((Exception) t);
			throw jmse;
		}
	}
}
