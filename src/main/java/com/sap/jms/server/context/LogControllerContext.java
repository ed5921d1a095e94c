/*
 * Log severity levels as ints spaced by 100, from DEBUG at 100 up to FATAL at 600.
 */
package com.sap.jms.server.context;

public interface LogControllerContext extends RootContext {

  public static final int FATAL = 600;

  public static final int ERROR = 500;

  public static final int WARNING = 400;

  public static final int INFO = 300;

  public static final int PATH = 200;

  public static final int DEBUG = 100;
}
