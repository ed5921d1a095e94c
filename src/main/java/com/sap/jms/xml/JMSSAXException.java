/*
 * A SAXException that also carries a localizable message through the platform's exception
 * interface. Both the plain message and the localized text are built from the error code's name
 * and parameters. The locale-aware text, stack-trace strings and logging calls are delegated to a
 * BaseExceptionInfo. The cause is kept in this class's own field, where the exception itself
 * serves as the "not set yet" marker, and it can be set only once.
 */
package com.sap.jms.xml;

import com.sap.exception.BaseExceptionInfo;
import com.sap.exception.IBaseException;
import com.sap.jms.server.exception.JMSResourceAccessor;
import com.sap.jms.util.ResourceAccessor;
import com.sap.localization.LocalizableText;
import com.sap.localization.LocalizableTextFormatter;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class JMSSAXException extends SAXException implements IBaseException {

  private BaseExceptionInfo info = null;
  private Throwable cause = this;                           // "this" means no cause set yet

  public JMSSAXException(XMLExceptionEnum errorCode) {
    this(errorCode, null, null);
  }

  public JMSSAXException(XMLExceptionEnum errorCode, Exception linkedException) {
    this(errorCode, null, linkedException);
  }

  public JMSSAXException(XMLExceptionEnum errorCode, Object[] parameters) {
    this(errorCode, parameters, null);
  }

  public JMSSAXException(XMLExceptionEnum errorCode, Object[] parameters, Exception linkedException) {
    // The plain message is formatted from the error code name and parameters. The info below
    // receives the same key and parameters for localized output.
    super(ResourceAccessor.formatString(errorCode.getName(), parameters));
    // This runs even when linkedException is null, which stores null as the cause. Because null
    // differs from the marker, any later initCause call then throws IllegalStateException.
    initCause(linkedException);
    info = new BaseExceptionInfo(JMSResourceAccessor.tracer, new LocalizableTextFormatter(JMSResourceAccessor.getResourceAccessor(), errorCode.getName(), parameters), this, linkedException);
  }

  public LocalizableText getLocalizableMessage() {
    return info.getLocalizableMessage();
  }

  public String getLocalizedMessage(Locale locale) {
    return info.getLocalizedMessage(locale);
  }

  public String getLocalizedMessage(TimeZone timezone) {
    return info.getLocalizedMessage(timezone);
  }

  public String getLocalizedMessage(Locale locale, TimeZone timezone) {
    return info.getLocalizedMessage(locale, timezone);
  }

  public String getNestedLocalizedMessage() {
    return info.getNestedLocalizedMessage();
  }

  public String getNestedLocalizedMessage(Locale locale) {
    return info.getNestedLocalizedMessage(locale);
  }

  public String getNestedLocalizedMessage(TimeZone timezone) {
    return info.getNestedLocalizedMessage(timezone);
  }

  public String getNestedLocalizedMessage(Locale locale, TimeZone timezone) {
    return info.getNestedLocalizedMessage(locale, timezone);
  }

  public void finallyLocalize() {
    info.finallyLocalize();
  }

  public void finallyLocalize(Locale locale) {
    info.finallyLocalize(locale);
  }

  public void finallyLocalize(TimeZone timezone) {
    info.finallyLocalize(timezone);
  }

  public void finallyLocalize(Locale locale, TimeZone timezone) {
    info.finallyLocalize(locale, timezone);
  }

  public String getSystemStackTraceString() {
    StringWriter s = new StringWriter();
    // Uses the inherited printing, which is separate from the info object's stack-trace strings.
    super.printStackTrace(new PrintWriter(s));
    return s.toString();
  }

  public String getStackTraceString() {
    return info.getStackTraceString();
  }

  public String getNestedStackTraceString() {
    return info.getNestedStackTraceString();
  }

  public void setLogSettings(Category category, int severity, Location location) {
    info.setLogSettings(category, severity, location);
  }

  public void log() {
    info.log();
  }

  /*
   * Keeps the cause in this class; it can be set only once.
   */
  public Throwable initCause(Throwable t) {
    // A second call fails whatever the earlier value was. A cause equal to this exception is
    // rejected.
    if (this.cause != this) {
      throw new IllegalStateException("Can't overwrite cause");
    } else if (t == this) {
      throw new IllegalArgumentException("Self-causation not permitted");
    } else {
      this.cause = t;
    }
    return this;
  }

  public Throwable getCause() {
    // Converts the internal marker back to null for callers.
    return (cause == this ? null : cause);
  }

}
