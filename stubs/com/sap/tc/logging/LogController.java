/*
 * Stand-in for the application-server host's logging library: common base of Location (trace)
 * and Category (system log). Each controller writes to the java.util.logging logger of its name;
 * the severities map to java.util.logging levels (Debug FINER, Path FINE, Info INFO,
 * Warning WARNING, Error and Fatal SEVERE), so the logging configuration decides what is written.
 */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogController {

  private final String name;
  private final Logger logger;

  protected LogController(String name) {
    this.name = name;
    this.logger = Logger.getLogger(name);
  }

  public String getName() {
    return name;
  }

  public boolean beLogged(int severity) {
    return logger.isLoggable(level(severity));
  }

  public boolean beError() {
    return beLogged(Severity.ERROR);
  }

  /**
   * Writes one message. source names the writing location, subloc the method; args, if given,
   * fill the {n} placeholders of text (java.text.MessageFormat).
   */
  protected void write(int severity, String source, String subloc, String text, Object[] args, Throwable thrown) {
    Level level = level(severity);
    if (!logger.isLoggable(level)) {
      return;
    }
    if (args != null && args.length > 0 && text != null) {
      try {
        text = MessageFormat.format(text, args);
      } catch (IllegalArgumentException e) {
        // not a valid pattern: the text is written as it is
      }
    }
    logger.logp(level, source, subloc, text, thrown);
  }

  /** Writes a throwable with its stack trace under this controller's name. */
  public void logThrowable(int severity, String subloc, String text, Throwable thrown) {
    write(severity, name, subloc, text, null, thrown);
  }

  private static Level level(int severity) {
    if (severity >= Severity.ERROR) {
      return Level.SEVERE;
    } else if (severity >= Severity.WARNING) {
      return Level.WARNING;
    } else if (severity >= Severity.INFO) {
      return Level.INFO;
    } else if (severity >= Severity.PATH) {
      return Level.FINE;
    }
    return Level.FINER;
  }
}
