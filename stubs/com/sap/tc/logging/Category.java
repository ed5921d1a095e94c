/*
 * Stand-in for the application-server host's logging library: a system-log category (such as
 * "/System/Server"), writing to the java.util.logging logger of that name (see LogController).
 * Each message names the Location that writes it. Message texts are written as given: this
 * stand-in has no message-code resource bundles.
 */
package com.sap.tc.logging;

public class Category extends LogController {

  private Category(String name) {
    super(name);
  }

  public static Category getCategory(String name) {
    return new Category(name);
  }

  public void log(int severity, Location location, String subloc, String text) {
    write(severity, source(location), subloc, text, null, null);
  }

  public void log(int severity, Location location, String subloc, String text, Object[] args) {
    write(severity, source(location), subloc, text, args, null);
  }

  public void logT(int severity, Location location, String subloc, String text, Object[] args) {
    write(severity, source(location), subloc, text, args, null);
  }

  public void fatalT(Location location, String text) {
    write(Severity.FATAL, source(location), null, text, null, null);
  }

  public void error(Location location, String subloc, String text) {
    write(Severity.ERROR, source(location), subloc, text, null, null);
  }

  public void errorT(Location location, String subloc, String text) {
    write(Severity.ERROR, source(location), subloc, text, null, null);
  }

  public void errorT(Location location, String subloc, String text, Object[] args) {
    write(Severity.ERROR, source(location), subloc, text, args, null);
  }

  public void warning(Location location, String subloc, String text) {
    write(Severity.WARNING, source(location), subloc, text, null, null);
  }

  public void warningT(Location location, String text) {
    write(Severity.WARNING, source(location), null, text, null, null);
  }

  public void warningT(Location location, String subloc, String text) {
    write(Severity.WARNING, source(location), subloc, text, null, null);
  }

  public void infoT(Location location, String text) {
    write(Severity.INFO, source(location), null, text, null, null);
  }

  public void infoT(Location location, String subloc, String text) {
    write(Severity.INFO, source(location), subloc, text, null, null);
  }

  private static String source(Location location) {
    return location == null ? null : location.getName();
  }
}
