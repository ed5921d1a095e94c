/*
 * Stand-in for the application-server host's logging library: a trace location, named after the
 * code it traces, writing to java.util.logging (see LogController).
 */
package com.sap.tc.logging;

public class Location extends LogController {

  private Location(String name) {
    super(name);
  }

  public static Location getLocation(String name) {
    return new Location(name);
  }

  public boolean beDebug() {
    return beLogged(Severity.DEBUG);
  }

  public void debugT(String text, Object[] args) {
    write(Severity.DEBUG, getName(), null, text, args, null);
  }

  public void infoT(String text) {
    write(Severity.INFO, getName(), null, text, null, null);
  }

  public void infoT(String text, Object[] args) {
    write(Severity.INFO, getName(), null, text, args, null);
  }

  public void warningT(String text) {
    write(Severity.WARNING, getName(), null, text, null, null);
  }

  public void errorT(String text) {
    write(Severity.ERROR, getName(), null, text, null, null);
  }

  public void logT(int severity, String subloc, String text) {
    write(severity, getName(), subloc, text, null, null);
  }

  public void logT(int severity, String subloc, String text, Object[] args) {
    write(severity, getName(), subloc, text, args, null);
  }

  /** Traces an exception that the caller caught. */
  public void catching(Throwable thrown) {
    write(Severity.WARNING, getName(), null, "Caught exception", null, thrown);
  }

  /** Writes an exception that the caller caught to the given category. */
  public void catching(Category category, Throwable thrown) {
    category.write(Severity.WARNING, getName(), null, "Caught exception", null, thrown);
  }

  /** Traces an exception that the caller is about to throw. */
  public void throwing(Throwable thrown) {
    write(Severity.WARNING, getName(), null, "Throwing exception", null, thrown);
  }
}
