/*
 * Stand-in for the application-server host's exception library: the localizable message, the
 * stack-trace texts and the log settings of an exception that implements IBaseException by
 * delegating to this helper.
 */
package com.sap.exception;

import com.sap.localization.LocalizableText;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

public class BaseExceptionInfo {

  private final LocalizableText message;
  private final Throwable owner;
  private final Throwable cause;
  private Location location;
  private Category category = null;
  private int severity = Severity.ERROR;
  /** Set by finallyLocalize: the text every later request returns. */
  private String fixedText = null;

  public BaseExceptionInfo(Location location, LocalizableText message, Throwable owner, Throwable cause) {
    this.location = location;
    this.message = message;
    this.owner = owner;
    this.cause = cause;
  }

  public LocalizableText getLocalizableMessage() {
    return message;
  }

  public String getLocalizedMessage(Locale locale) {
    return getLocalizedMessage(locale, TimeZone.getDefault());
  }

  public String getLocalizedMessage(TimeZone timeZone) {
    return getLocalizedMessage(Locale.getDefault(), timeZone);
  }

  public String getLocalizedMessage(Locale locale, TimeZone timeZone) {
    if (fixedText != null) {
      return fixedText;
    }
    return message == null ? null : message.format(locale, timeZone);
  }

  public String getNestedLocalizedMessage() {
    return getNestedLocalizedMessage(Locale.getDefault(), TimeZone.getDefault());
  }

  public String getNestedLocalizedMessage(Locale locale) {
    return getNestedLocalizedMessage(locale, TimeZone.getDefault());
  }

  public String getNestedLocalizedMessage(TimeZone timeZone) {
    return getNestedLocalizedMessage(Locale.getDefault(), timeZone);
  }

  /** This exception's text followed by the texts of its causes. */
  public String getNestedLocalizedMessage(Locale locale, TimeZone timeZone) {
    StringBuffer text = new StringBuffer(String.valueOf(getLocalizedMessage(locale, timeZone)));
    for (Throwable t = cause; t != null; t = t.getCause()) {
      text.append("; caused by: ").append(t.toString());
    }
    return text.toString();
  }

  public void finallyLocalize() {
    finallyLocalize(Locale.getDefault(), TimeZone.getDefault());
  }

  public void finallyLocalize(Locale locale) {
    finallyLocalize(locale, TimeZone.getDefault());
  }

  public void finallyLocalize(TimeZone timeZone) {
    finallyLocalize(Locale.getDefault(), timeZone);
  }

  public void finallyLocalize(Locale locale, TimeZone timeZone) {
    fixedText = getLocalizedMessage(locale, timeZone);
  }

  /** The owner's own stack trace, without its causes. */
  public String getStackTraceString() {
    StringBuffer text = new StringBuffer(owner.toString());
    StackTraceElement[] frames = owner.getStackTrace();
    for (int i = 0; i < frames.length; i++) {
      text.append("\n\tat ").append(frames[i]);
    }
    return text.append('\n').toString();
  }

  /** The owner's stack trace followed by those of its causes. */
  public String getNestedStackTraceString() {
    StringWriter out = new StringWriter();
    owner.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  public void setLogSettings(Category category, int severity, Location location) {
    this.category = category;
    this.severity = severity;
    this.location = location;
  }

  /** Writes the nested stack trace to the category, or to the location if none is set. */
  public void log() {
    if (category != null) {
      category.logT(severity, location, null, getNestedStackTraceString(), null);
    } else if (location != null) {
      location.logT(severity, null, getNestedStackTraceString());
    }
  }
}
