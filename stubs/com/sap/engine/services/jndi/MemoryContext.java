// Stand-in for the application-server host: its naming service, a JNDI tree in memory shared by
// the whole JVM. The class is also the InitialContextFactory (the host sets
// java.naming.factory.initial to it). Names are compound, "a/b/c"; empty parts are skipped. The
// operations the service does not use are not supported.
package com.sap.engine.services.jndi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class MemoryContext implements Context, InitialContextFactory {

  private static final MemoryContext ROOT = new MemoryContext();

  private final HashMap bindings = new HashMap();

  public Context getInitialContext(Hashtable environment) {
    return ROOT;
  }

  /** Binds the value under the name, creating the missing contexts on the way. */
  public static void bindPath(String name, Object value) throws NamingException {
    String[] parts = split(name);
    synchronized (ROOT) {
      ROOT.parent(parts, true).bindings.put(parts[parts.length - 1], value);
    }
  }

  private static String[] split(String name) {
    ArrayList parts = new ArrayList();
    for (StringTokenizer t = new StringTokenizer(name, "/"); t.hasMoreTokens();) {
      parts.add(t.nextToken());
    }
    return (String[]) parts.toArray(new String[parts.size()]);
  }

  /** The context that holds the last part of the name. */
  private MemoryContext parent(String[] parts, boolean create) throws NamingException {
    MemoryContext context = this;
    for (int i = 0; i < parts.length - 1; i++) {
      Object next = context.bindings.get(parts[i]);
      if (next == null && create) {
        next = new MemoryContext();
        context.bindings.put(parts[i], next);
      }
      if (next == null) {
        throw new NameNotFoundException(parts[i]);
      }
      if (!(next instanceof MemoryContext)) {
        throw new NotContextException(parts[i]);
      }
      context = (MemoryContext) next;
    }
    return context;
  }

  private static String last(String[] parts) throws NamingException {
    if (parts.length == 0) {
      throw new NamingException("Empty name");
    }
    return parts[parts.length - 1];
  }

  public Object lookup(String name) throws NamingException {
    String[] parts = split(name);
    if (parts.length == 0) {
      // For an empty name this stub returns the same shared context, whereas the Context contract
      // returns a new instance of this context whose environment can change independently.
      return this;
    }
    synchronized (ROOT) {
      Object value = parent(parts, false).bindings.get(last(parts));
      if (value == null) {
        throw new NameNotFoundException(name);
      }
      return value;
    }
  }

  public void rebind(String name, Object value) throws NamingException {
    String[] parts = split(name);
    synchronized (ROOT) {
      parent(parts, false).bindings.put(last(parts), value);
    }
  }

  public void unbind(String name) throws NamingException {
    String[] parts = split(name);
    synchronized (ROOT) {
      parent(parts, false).bindings.remove(last(parts));
    }
  }

  public Context createSubcontext(String name) throws NamingException {
    String[] parts = split(name);
    synchronized (ROOT) {
      MemoryContext context = parent(parts, false);
      if (context.bindings.containsKey(last(parts))) {
        throw new NameAlreadyBoundException(name);
      }
      MemoryContext created = new MemoryContext();
      context.bindings.put(last(parts), created);
      return created;
    }
  }

  public void destroySubcontext(String name) throws NamingException {
    String[] parts = split(name);
    synchronized (ROOT) {
      MemoryContext context = parent(parts, false);
      Object value = context.bindings.get(last(parts));
      if (value == null) {
        return;
      }
      if (!(value instanceof MemoryContext)) {
        throw new NotContextException(name);
      }
      if (!((MemoryContext) value).bindings.isEmpty()) {
        throw new ContextNotEmptyException(name);
      }
      context.bindings.remove(last(parts));
    }
  }

  public NamingEnumeration list(String name) throws NamingException {
    final ArrayList entries = new ArrayList();
    synchronized (ROOT) {
      Object context = lookup(name);
      if (!(context instanceof MemoryContext)) {
        throw new NotContextException(name);
      }
      for (Iterator i = ((MemoryContext) context).bindings.entrySet().iterator(); i.hasNext();) {
        java.util.Map.Entry entry = (java.util.Map.Entry) i.next();
        entries.add(new NameClassPair((String) entry.getKey(), entry.getValue().getClass().getName()));
      }
    }
    return new NamingEnumeration() {
      private Iterator i = entries.iterator();

      public boolean hasMore() {
        return i.hasNext();
      }

      public Object next() {
        return i.next();
      }

      public boolean hasMoreElements() {
        return i.hasNext();
      }

      public Object nextElement() {
        return i.next();
      }

      public void close() {
      }
    };
  }

  public void close() {
  }

  private static NamingException unsupported() {
    return new OperationNotSupportedException("Not supported by the host's naming stand-in");
  }

  /**
   * In this stub bind always throws OperationNotSupportedException, while under the JNDI Context
   * contract bind adds the binding and throws NameAlreadyBoundException only when the name is
   * already bound; callers here must use rebind or bindPath.
   */
  public void bind(String name, Object value) throws NamingException {
    throw unsupported();
  }

  public void rename(String oldName, String newName) throws NamingException {
    throw unsupported();
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    throw unsupported();
  }

  public Object lookupLink(String name) throws NamingException {
    throw unsupported();
  }

  public NameParser getNameParser(String name) throws NamingException {
    throw unsupported();
  }

  public String composeName(String name, String prefix) throws NamingException {
    throw unsupported();
  }

  public Object addToEnvironment(String property, Object value) throws NamingException {
    throw unsupported();
  }

  public Object removeFromEnvironment(String property) throws NamingException {
    throw unsupported();
  }

  /**
   * getEnvironment throws here, where the Context contract returns the context's environment
   * properties.
   */
  public Hashtable getEnvironment() throws NamingException {
    throw unsupported();
  }

  public String getNameInNamespace() throws NamingException {
    throw unsupported();
  }

  /**
   * Every Name overload throws in this stub, while the Context interface defines them as the
   * structured-name forms of the String methods; only String names work here.
   */
  public Object lookup(Name name) throws NamingException {
    throw unsupported();
  }

  public void bind(Name name, Object value) throws NamingException {
    throw unsupported();
  }

  public void rebind(Name name, Object value) throws NamingException {
    throw unsupported();
  }

  public void unbind(Name name) throws NamingException {
    throw unsupported();
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    throw unsupported();
  }

  public NamingEnumeration list(Name name) throws NamingException {
    throw unsupported();
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    throw unsupported();
  }

  public void destroySubcontext(Name name) throws NamingException {
    throw unsupported();
  }

  public Context createSubcontext(Name name) throws NamingException {
    throw unsupported();
  }

  public Object lookupLink(Name name) throws NamingException {
    throw unsupported();
  }

  public NameParser getNameParser(Name name) throws NamingException {
    throw unsupported();
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    throw unsupported();
  }
}
