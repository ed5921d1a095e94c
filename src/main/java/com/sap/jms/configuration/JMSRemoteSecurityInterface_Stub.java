/*
 * Client stub for JMSRemoteSecurityInterface that runs each of its three methods either in-process
 * or as a P4 remote call, depending on the inherited isLocal flag. On the local path it takes the
 * target from p4remote.delegate(), checks permission using the same signature string listed in
 * operations, and calls the target directly. If the target cannot be cast to the interface, it
 * calls the method by reflection instead. On the remote path it opens a Call by operation index,
 * writes the arguments in order, invokes it, and always runs done and releaseInputStream in
 * finally. The Class fields act as a shared lazy cache filled by loadClass.
 */
package com.sap.jms.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubBase;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;

public class JMSRemoteSecurityInterface_Stub extends StubBase implements JMSRemoteSecurityInterface {

	/**
	 * The position of each entry is the index passed to newCall, so registerManagementListener is
	 * 0, initConnectionPort is 1 and checkAuthentication is 2. Reordering this array without
	 * changing those calls would send a request to the wrong method.
	 */
	private final static Operation[] operations = {
		new Operation("registerManagementListener(com.sap.engine.frame.state.ManagementListener)"), 
		new Operation("initConnectionPort(com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory)"), 
		new Operation("checkAuthentication(java.lang.String,char[])"), 
	};

	/**
	 * Returns the shared static array itself, so callers see the same instances the stubs use.
	 */
	public java.rmi.server.Operation[] getOperations() {
		return operations;
	}

	/**
	 * This method declares no RemoteException, so every local or remote failure reaches the caller
	 * as a RuntimeException, mostly a P4RuntimeException from the broker.
	 */
	public void registerManagementListener(com.sap.engine.frame.state.ManagementListener arg0) {
		Object $result = null;
		// Local call: invoke the delegate directly with replicated arguments
		if (isLocal) {
			// With no local target, the failure is reported through the broker as an unchecked
			// exception rather than a NoSuchObjectException, because the signature cannot throw a
			// checked one.
			if(p4remote == null) {
				throw (P4RuntimeException) broker.getException(1, "p4_0020", null);
			}
			Remote remote = null;
			try {
				remote = p4remote.delegate();
				// Runs before any argument is prepared, so a refused permission stops the call
				// before the target is touched.
				p4remote.checkPermission("registerManagementListener(com.sap.engine.frame.state.ManagementListener)");
			} catch (NoSuchObjectException nso) {
				throw (P4RuntimeException) broker.getException(1, "p4_0020", nso);
			}
			try {
				try {
					com.sap.jms.configuration.JMSRemoteSecurityInterface o = (com.sap.jms.configuration.JMSRemoteSecurityInterface) remote;
					// Each argument goes through its own fresh output and input stream pair from
					// replicateWithStreams, and the broker then narrows the result to
					// ManagementListener before the call.
					ReplicateOutputStream out = getReplicateOutput();
					ReplicateInputStream in = getReplicateInput(out);
					((ManagementInterface) o).registerManagementListener((com.sap.engine.frame.state.ManagementListener) broker.narrow(replicateWithStreams(in, out, arg0), managementListenerClass == null ? (managementListenerClass = loadClass("com.sap.engine.frame.state.ManagementListener")) : managementListenerClass));
					return;
				} catch (ClassCastException cce) {
					// Delegate loaded by another class loader: fall back to reflection
					ReplicateOutputStream out = getReplicateOutput();
					ReplicateInputStream in = getReplicateInput(out);
					Object arguments[] = { replicateWithStreams(in, out, arg0) };
					// The Class used for the reflective method lookup goes through the same stream
					// pair as the argument, so invokeReflect receives both from one replication
					// pass.
					Class parameters[] = { (Class) replicateWithStreams(in, out, managementListenerClass == null ? (managementListenerClass = loadClass("com.sap.engine.frame.state.ManagementListener")) : managementListenerClass) };
					try {
						invokeReflect(remote, "registerManagementListener", arguments, parameters);
						return;
					} catch (NoSuchMethodException nsme) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
					} catch (IllegalAccessException iae) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
					} catch (InvocationTargetException ite) {
						// The target's own exception is replicated first and then wrapped, so the
						// caller never receives the raw InvocationTargetException.
						Throwable t = (Throwable) replicate(ite.getTargetException());
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
					}
				} catch (RuntimeException re) {
					// Runtime failures are logged at debug level and rethrown unchanged, which
					// keeps the local and remote paths consistent for callers.
					broker.log("P4 Call exception: Exception in execute <registerManagementListener>", P4ObjectBroker.debug);
					broker.log(re, P4ObjectBroker.debug);
					throw re;
				}
			} catch (Throwable t) {
				throw t;
			}
		}
		Call call = null;
		try {
			// Index 0 selects the first entry in operations; the single argument is written before
			// invoke and the result stream is read only to finish the exchange.
			call = newCall(0);
			P4ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
			invoke(call);
			call.getResultStream();
		} catch (Exception e) {
			// Unchecked exceptions pass through as they are; any checked exception from the call
			// is wrapped, for example an IOException becomes a P4RuntimeException.
			if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
				throw (RuntimeException) e;
			} else {
				throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
			}
		} finally {
			// Runs even when newCall itself failed and call is still null; only the input stream
			// release is guarded against null.
			done(call);
			if (call != null) {
				call.releaseInputStream();
			}
		}
	}

	public void initConnectionPort(com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory arg0) throws java.rmi.RemoteException {
		Object $result = null;
		if (isLocal) {
			if(p4remote == null) {
				// Unlike registerManagementListener, a missing target here is signalled with
				// NoSuchObjectException, which is allowed because the method declares
				// RemoteException.
				throw (java.rmi.NoSuchObjectException) new java.rmi.NoSuchObjectException("");
			}
			Remote remote = p4remote.delegate();
			p4remote.checkPermission("initConnectionPort(com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory)");
			try {
				try {
					com.sap.jms.configuration.JMSRemoteSecurityInterface o = (com.sap.jms.configuration.JMSRemoteSecurityInterface) remote;
					ReplicateOutputStream out = getReplicateOutput();
					ReplicateInputStream in = getReplicateInput(out);
					o.initConnectionPort((com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory) broker.narrow(replicateWithStreams(in, out, arg0), configurationHandlerFactoryClass == null ? (configurationHandlerFactoryClass = loadClass("com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory")) : configurationHandlerFactoryClass));
					return;
				} catch (ClassCastException cce) {
					ReplicateOutputStream out = getReplicateOutput();
					ReplicateInputStream in = getReplicateInput(out);
					Object arguments[] = { replicateWithStreams(in, out, arg0) };
					Class parameters[] = { (Class) replicateWithStreams(in, out, configurationHandlerFactoryClass == null ? (configurationHandlerFactoryClass = loadClass("com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory")) : configurationHandlerFactoryClass) };
					try {
						invokeReflect(remote, "initConnectionPort", arguments, parameters);
						return;
					} catch (NoSuchMethodException nsme) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
					} catch (IllegalAccessException iae) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
					} catch (InvocationTargetException ite) {
						Throwable t = (Throwable) replicate(ite.getTargetException());
						// A RemoteException thrown by the target keeps its type for the caller,
						// and anything else is wrapped in a P4RuntimeException.
						if( t instanceof java.rmi.RemoteException) {
							throw (java.rmi.RemoteException) t;
						} else {
							throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
						}
					}
				} catch (RuntimeException re) {
					broker.log("P4 Call exception: Exception in execute <initConnectionPort>", P4ObjectBroker.debug);
					broker.log(re, P4ObjectBroker.debug);
					throw re;
				} catch (java.rmi.RemoteException re) {
					broker.log("P4 Call exception: Exception in execute <initConnectionPort>", P4ObjectBroker.debug);
					broker.log(re, P4ObjectBroker.debug);
					// A RemoteException from the direct call is logged and then replicated before
					// it is rethrown.
					throw (java.rmi.RemoteException) replicate(re);
				}
			} catch (Throwable t) {
				throw t;
			}
		}
		Call call = null;
		try {
			call = newCall(1);
			P4ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
			invoke(call);
			call.getResultStream();
		} catch (java.rmi.RemoteException re) {
			throw re;
		} catch (Exception e) {
			if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
				throw (RuntimeException) e;
			} else {
				throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
			}
		} finally {
			done(call);
			if (call != null) {
				call.releaseInputStream();
			}
		}
	}

	/**
	 * The local path here hands arg0 and arg1 to the target as they are, without the stream
	 * replication the other two methods apply.
	 */
	public void checkAuthentication(java.lang.String arg0, char[] arg1) throws java.rmi.RemoteException {
		Object $result = null;
		if (isLocal) {
			if(p4remote == null) {
				throw (java.rmi.NoSuchObjectException) new java.rmi.NoSuchObjectException("");
			}
			Remote remote = p4remote.delegate();
			p4remote.checkPermission("checkAuthentication(java.lang.String,char[])");
			try {
				try {
					com.sap.jms.configuration.JMSRemoteSecurityInterface o = (com.sap.jms.configuration.JMSRemoteSecurityInterface) remote;
					o.checkAuthentication(arg0, arg1);
					return;
				} catch (ClassCastException cce) {
					Object arguments[] = { arg0, arg1 };
					// "[C" is the JVM binary name of char[], so Class.forName returns the class
					// for the char array parameter.
					Class parameters[] = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, charArrayClass == null ? (charArrayClass = loadClass("[C")) : charArrayClass };
					try {
						invokeReflect(remote, "checkAuthentication", arguments, parameters);
						return;
					} catch (NoSuchMethodException nsme) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
					} catch (IllegalAccessException iae) {
						throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
					} catch (InvocationTargetException ite) {
						Throwable t = (Throwable) replicate(ite.getTargetException());
						if( t instanceof java.rmi.RemoteException) {
							throw (java.rmi.RemoteException) t;
						} else {
							throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
						}
					}
				} catch (RuntimeException re) {
					broker.log("P4 Call exception: Exception in execute <checkAuthentication>", P4ObjectBroker.debug);
					broker.log(re, P4ObjectBroker.debug);
					throw re;
				} catch (java.rmi.RemoteException re) {
					broker.log("P4 Call exception: Exception in execute <checkAuthentication>", P4ObjectBroker.debug);
					broker.log(re, P4ObjectBroker.debug);
					throw (java.rmi.RemoteException) replicate(re);
				}
			} catch (Throwable t) {
				throw t;
			}
		}
		Call call = null;
		try {
			// Both arguments are written in parameter order, name first and then the char array,
			// matching the signature at index 2.
			call = newCall(2);
			P4ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
			out.writeObject(arg1);
			invoke(call);
			call.getResultStream();
		} catch (java.rmi.RemoteException re) {
			throw re;
		} catch (Exception e) {
			if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
				throw (RuntimeException) e;
			} else {
				throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
			}
		} finally {
			done(call);
			if (call != null) {
				call.releaseInputStream();
			}
		}
	}

	/**
	 * Shared across all stub instances and filled on first use by the null-check-then-assign
	 * expressions. Concurrent first calls may each load the class, which only repeats the same
	 * assignment.
	 */
	static Class managementListenerClass;
	static Class runtimeExceptionClass;
	static Class configurationHandlerFactoryClass;
	static Class stringClass;
	static Class charArrayClass;
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError. Because that is an Error, it
	 * bypasses the catch (Exception) blocks and propagates without being wrapped.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}


}
