/*
 * Declares a logging facade with two channels, a trace and a system log. Each channel has
 * per-severity methods that take an aspect and a message, with or without parameters, plus
 * exception logging and a check for whether a severity is logged.
 */
package com.sap.jms.server.service;

public interface LogService {

  /**
   * Severity levels rise by 100 from DEBUG at 100 to FATAL at 600, so a higher number is more
   * severe. These ints are what the exception methods and the isLogged checks take.
   */
  public static final int FATAL = 600;
  public static final int ERROR = 500;
  public static final int WARNING = 400;
  public static final int INFO = 300;
  public static final int PATH = 200;
  public static final int DEBUG = 100;

  public void fatal(String aspect, String message);

  public void fatal(String aspect, String message, Object[] params);

  public void error(String aspect, String message);

  public void error(String aspect, String message, Object[] params);

  public void warning(String aspect, String message);

  public void warning(String aspect, String message, Object[] params);

  public void info(String aspect, String message);

  public void info(String aspect, String message, Object[] params);

  public void path(String aspect, String message);

  public void path(String aspect, String message, Object[] params);

  public void debug(String aspect, String message);

  public void debug(String aspect, String message, Object[] params);

  /**
   * Takes one of the severity constants explicitly; the two-argument overload leaves the severity
   * to the implementation.
   */
  public void exception(int severity, String description, Throwable throwable);

  public void exception(String description, Throwable throwable);

  /**
   * Lets a caller test a severity against the trace before building a message.
   */
  public boolean isLoggedInTrace(int severity);
  
  /**
   * The system log has methods only for FATAL down to INFO; it has no path or debug variants.
   */
  public void fatalSystemLog(String aspect, String message);

  public void fatalSystemLog(String aspect, String message, Object[] params);

  public void errorSystemLog(String aspect, String message);

  public void errorSystemLog(String aspect, String message, Object[] params);

  public void warningSystemLog(String aspect, String message);

  public void warningSystemLog(String aspect, String message, Object[] params);

  public void infoSystemLog(String aspect, String message);

  public void infoSystemLog(String aspect, String message, Object[] params);

  public void exceptionSystemLog(int severity, String description,
      Throwable throwable);

  public void exceptionSystemLog(String description, Throwable throwable);

  public boolean isLoggedInSystemLog(int severity);

  public String getInstanceName();
}
