/*
 * Client-side stub that routes the three RemoteServerContainer calls either straight to a local
 * delegate or over a remote call. Each method first checks the inherited isLocal flag. Locally, it
 * fetches the delegate from p4remote, runs a permission check named by the method signature, and
 * calls the delegate through the interface or, if the cast fails, by reflection. Otherwise it
 * opens a call by operation index, writes the single String argument and invokes it; only
 * getJMSServerInstance reads back a result. Class objects used for narrowing and type checks are
 * looked up lazily and cached in static fields.
 */
package com.sap.jms.server;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubBase;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.Operation;

import javax.jms.JMSException;

/**
 *  P4 remote stub for {@link RemoteServerContainer}.
 */
public class RemoteServerContainer_Stub
extends StubBase
implements RemoteServerContainer
{
    /**
     * Order matters: newCall(0), newCall(1) and newCall(2) below match the positions of these
     * signatures, and the same strings are passed to checkPermission on the local path, so any
     * change must keep all three in step.
     */
    private static final Operation operations[] = {
        new Operation("getJMSServerInstance(java.lang.String)"), new Operation("startJMSServerInstance(java.lang.String)"), new Operation("stopJMSServerInstance(java.lang.String)")
    };
    /**
     * Null means not yet loaded; the ternaries below fill each field through loadClass on first
     * use, and later calls reuse the cached Class.
     */
    static Class jmsServerInstanceClass;
    static Class stringClass;
    static Class runtimeExceptionClass;
	
    /**
     * Returns the shared static table itself, not a copy, so callers must not modify it.
     */
    @Override
    public Operation[] getOperations()
    {
        return operations;
    }
	
    public JMSServerInstance getJMSServerInstance(String parameter0)
    {
        if(isLocal)
        {
            Remote delegate = null;
            // A missing remote reference on the local path is reported as an error with no cause.
            if(p4remote == null)
                throw (P4RuntimeException)broker.getException(1, "p4_0020", null);
            try
            {
                delegate = p4remote.delegate();
                // The permission check runs after the delegate is obtained and before any call; a
                // NoSuchObjectException here is mapped to the same error code as a missing
                // reference, with the original as cause.
                p4remote.checkPermission("getJMSServerInstance(java.lang.String)");
            }
            catch(NoSuchObjectException e)
            {
                throw (P4RuntimeException)broker.getException(1, "p4_0020", e);
            }
            try
            {
                RemoteServerContainer remoteInterface = (RemoteServerContainer)delegate;
                // The delegate's result goes through replicate and then narrow against the cached
                // JMSServerInstance class before being returned.
                return (JMSServerInstance)broker.narrow(replicate(remoteInterface.getJMSServerInstance(parameter0)), jmsServerInstanceClass != null ? jmsServerInstanceClass : (jmsServerInstanceClass = loadClass("com.sap.jms.server.JMSServerInstance")));
            }
            catch(ClassCastException cce)
            {
                // the delegate is not of the expected interface type, call it via reflection
                Object parameters[] = {
                    parameter0
                };
                // Reflection looks the method up by name plus a single String parameter, matching
                // the signature in operations.
                Class parameterTypes[] = {
                    stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
                };
                try
                {
                    return (JMSServerInstance)broker.narrow(replicate(invokeReflect(delegate, "getJMSServerInstance", parameters, parameterTypes)), jmsServerInstanceClass != null ? jmsServerInstanceClass : (jmsServerInstanceClass = loadClass("com.sap.jms.server.JMSServerInstance")));
                }
                catch(NoSuchMethodException e)
                {
                    // Each reflection failure maps to its own error code: method not found, access
                    // denied, or an exception thrown by the target.
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e);
                }
                catch(IllegalAccessException e)
                {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                }
                catch(InvocationTargetException e)
                {
                    // The target's own exception is unwrapped from InvocationTargetException and
                    // passed through replicate before becoming the cause; this method declares no
                    // checked exceptions, so every failure leaves as a runtime exception.
                    Throwable ex = (Throwable)replicate(e.getTargetException());
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
                }
            }
            catch(RuntimeException r)
            {
                // Runtime exceptions from the direct interface call or from narrow are logged at
                // debug level and rethrown unchanged; those raised inside the ClassCastException
                // handler are not caught here, since an exception thrown in a catch block skips
                // its sibling catches.
                broker.log("P4 Call exception: Exception in execute <getJMSServerInstance>", P4ObjectBroker.debug);
                broker.log(r, P4ObjectBroker.debug);
                throw r;
            }
        }
        Call call = null;
        try
        {
            // Index 0 selects getJMSServerInstance in operations; the argument is written before
            // invoke sends the call.
            call = newCall(0);
            P4ObjectOutput out = call.getOutputStream();
            out.writeObject(parameter0);
            invoke(call);
            JMSServerInstance result;
            P4ObjectInput in = call.getResultStream();
            // The result is read only after invoke returns; a plain cast is tried first, and
            // narrow is the fallback when the received object is not directly of the interface
            // type.
            Object read = in.readObject();
            try
            {
                result = (JMSServerInstance)read;
            }
            catch(ClassCastException ex)
            {
                result = (JMSServerInstance)broker.narrow(read, jmsServerInstanceClass != null ? jmsServerInstanceClass : (jmsServerInstanceClass = loadClass("com.sap.jms.server.JMSServerInstance")));
            }
            JMSServerInstance stub;
            return stub = result;
        }
        catch(Exception e)
        {
            // isAssignableFrom on the cached RuntimeException class acts as an instanceof test:
            // unchecked exceptions pass through as they are, while any checked exception is
            // wrapped in a P4RuntimeException as its cause.
            if((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = loadClass("java.lang.RuntimeException"))).isAssignableFrom(e.getClass()))
                throw (RuntimeException)e;
            else
                throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        }
        finally
        {
            // done and releaseInputStream run on success and on failure alike, once newCall has
            // made a call.
            done(call);
            // Only releaseInputStream is guarded; done receives call even when newCall failed and
            // it is still null.
            if(call != null)
                call.releaseInputStream();
        }
    }
	
    /**
     * Same local/remote split as getJMSServerInstance, but nothing is returned, and JMSException,
     * the one declared checked exception, is let through on every path.
     */
    public void startJMSServerInstance(String parameter0)
        throws JMSException
    {
        if(isLocal)
        {
            Remote delegate = null;
            if(p4remote == null)
                throw (P4RuntimeException)broker.getException(1, "p4_0020", null);
            try
            {
                delegate = p4remote.delegate();
                p4remote.checkPermission("startJMSServerInstance(java.lang.String)");
            }
            catch(NoSuchObjectException e)
            {
                throw (P4RuntimeException)broker.getException(1, "p4_0020", e);
            }
            try
            {
                // A JMSException from the delegate is caught below, logged, and replaced by the
                // value replicate returns for it.
                RemoteServerContainer remoteInterface = (RemoteServerContainer)delegate;
                remoteInterface.startJMSServerInstance(parameter0);
                return;
            }
            catch(ClassCastException cce)
            {
                Object parameters[] = {
                    parameter0
                };
                Class parameterTypes[] = {
                    stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
                };
                try
                {
                    invokeReflect(delegate, "startJMSServerInstance", parameters, parameterTypes);
                    return;
                }
                catch(NoSuchMethodException e)
                {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e);
                }
                catch(IllegalAccessException e)
                {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                }
                catch(InvocationTargetException e)
                {
                    Throwable ex = (Throwable)replicate(e.getTargetException());
                    // A JMSException thrown by the reflected target is rethrown as the declared
                    // type; anything else is wrapped with the target-exception error code.
                    if(ex instanceof JMSException)
                        throw (JMSException)ex;
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
                }
            }
            catch(RuntimeException r)
            {
                broker.log("P4 Call exception: Exception in execute <startJMSServerInstance>", P4ObjectBroker.debug);
                broker.log(r, P4ObjectBroker.debug);
                throw r;
            }
            catch(JMSException throwable)
            {
                broker.log("P4 Call exception: Exception in execute <startJMSServerInstance>", P4ObjectBroker.debug);
                broker.log(throwable, P4ObjectBroker.debug);
                throw (JMSException)replicate(throwable);
            }
        }
        Call call = null;
        
        try
        {
            // Index 1 is startJMSServerInstance; no result stream is read, yet finally still
            // releases the input stream.
            call = newCall(1);
            P4ObjectOutput out = call.getOutputStream();
            out.writeObject(parameter0);
            invoke(call);
        }
        catch(JMSException ex)
        {
            // This catch must stay before the generic Exception catch so that a remote
            // JMSException reaches the caller unwrapped.
            throw ex;
        }
        catch(Exception e)
        {
            if((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = loadClass("java.lang.RuntimeException"))).isAssignableFrom(e.getClass()))
                throw (RuntimeException)e;
            else
                throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        }
        finally
        {
            done(call);
            if(call != null)
                call.releaseInputStream();
        }
    }
	
    /**
     * Mirrors startJMSServerInstance step for step, differing only in the method name, the
     * permission string and operation index 2.
     */
    public void stopJMSServerInstance(String parameter0)
        throws JMSException
    {
        if(isLocal)
        {
            Remote delegate = null;
            if(p4remote == null)
                throw (P4RuntimeException)broker.getException(1, "p4_0020", null);
            try
            {
                delegate = p4remote.delegate();
                p4remote.checkPermission("stopJMSServerInstance(java.lang.String)");
            }
            catch(NoSuchObjectException e)
            {
                throw (P4RuntimeException)broker.getException(1, "p4_0020", e);
            }
            try
            {
                RemoteServerContainer remoteInterface = (RemoteServerContainer)delegate;
                remoteInterface.stopJMSServerInstance(parameter0);
                return;
            }
            catch(ClassCastException cce)
            {
                Object parameters[] = {
                    parameter0
                };
                Class parameterTypes[] = {
                    stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
                };
                try
                {
                    invokeReflect(delegate, "stopJMSServerInstance", parameters, parameterTypes);
                    return;
                }
                catch(NoSuchMethodException e)
                {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e);
                }
                catch(IllegalAccessException e)
                {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                }
                catch(InvocationTargetException e)
                {
                    Throwable ex = (Throwable)replicate(e.getTargetException());
                    if(ex instanceof JMSException)
                        throw (JMSException)ex;
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
                }
            }
            catch(RuntimeException r)
            {
                broker.log("P4 Call exception: Exception in execute <stopJMSServerInstance>", P4ObjectBroker.debug);
                broker.log(r, P4ObjectBroker.debug);
                throw r;
            }
            catch(JMSException throwable)
            {
                broker.log("P4 Call exception: Exception in execute <stopJMSServerInstance>", P4ObjectBroker.debug);
                broker.log(throwable, P4ObjectBroker.debug);
                throw (JMSException)replicate(throwable);
            }
        }
        Call call = null;
        
        try
        {
            // Index 2 selects stopJMSServerInstance in operations.
            call = newCall(2);
            P4ObjectOutput out = call.getOutputStream();
            out.writeObject(parameter0);
            invoke(call);
        }
        catch(JMSException ex)
        {
            // As in startJMSServerInstance, rethrowing here keeps the declared JMSException from
            // being wrapped by the generic handler below.
            throw ex;
        }
        catch(Exception e)
        {
            if((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = loadClass("java.lang.RuntimeException"))).isAssignableFrom(e.getClass()))
                throw (RuntimeException)e;
            else
                throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        }
        finally
        {
            done(call);
            if(call != null)
                call.releaseInputStream();
        }
    }
    
    /**
     * Resolves a class by name for the lazy caches; ClassNotFoundException becomes
     * NoClassDefFoundError, an unchecked Error, so the stub methods need no throws clause for it.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
	
}
