package com.sap.jms.util;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Access to the naming service in which the JMS objects are bound: connection factories under
 * "jmsfactory", queues under "jmsqueues" and topics under "jmstopics", each with one subcontext
 * per server instance. The root contexts are created when they are missing.
 */
public class JNDIHelper {

  private static final String FACTORIES = "jmsfactory";
  private static final String QUEUES = "jmsqueues";
  private static final String TOPICS = "jmstopics";

  private static final JNDIHelper instance = new JNDIHelper();

  private InitialContext context = null;

  private JNDIHelper() {
  }

  public static JNDIHelper getInstance() {
    return instance;
  }

  /**
   * @return the initial context of the naming service that is shared by the cluster.
   */
  public synchronized InitialContext getReplicatedInitialContext() throws NamingException {
    if (context == null) {
      InitialContext ctx = new InitialContext();
      getRoot(ctx, FACTORIES);
      getRoot(ctx, QUEUES);
      getRoot(ctx, TOPICS);
      context = ctx;
    }
    return context;
  }

  public Context getFactoriesContext() throws NamingException {
    return getRoot(getReplicatedInitialContext(), FACTORIES);
  }

  public Context getQueuesContext() throws NamingException {
    return getRoot(getReplicatedInitialContext(), QUEUES);
  }

  public Context getTopicsContext() throws NamingException {
    return getRoot(getReplicatedInitialContext(), TOPICS);
  }

  /**
   * Binds the object under the name, relative to the initial context; an object bound there
   * before is replaced.
   */
  public void bind(String name, Object object) throws NamingException {
    getReplicatedInitialContext().rebind(name, object);
  }

  public void unbind(String name) throws NamingException {
    getReplicatedInitialContext().unbind(name);
  }

  private static Context getRoot(InitialContext ctx, String name) throws NamingException {
    try {
      return (Context) ctx.lookup(name);
    } catch (NameNotFoundException e) {
      return ctx.createSubcontext(name);
    }
  }
}
