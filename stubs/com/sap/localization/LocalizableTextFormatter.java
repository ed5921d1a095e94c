/*
 * Stand-in for the application-server host's localization library: a message key with its
 * arguments, rendered through the resource accessor that owns the key. No resource bundles are
 * shipped, so the text does not depend on the locale or time zone.
 */
package com.sap.localization;

import com.sap.jms.util.ResourceAccessor;

import java.util.Locale;
import java.util.TimeZone;

public class LocalizableTextFormatter implements LocalizableText {

  private final String key;
  private final Object[] args;

  public LocalizableTextFormatter(ResourceAccessor accessor, String key, Object[] args) {
    this.key = key;
    this.args = args;
  }

  public String format(Locale locale, TimeZone timeZone) {
    return ResourceAccessor.formatString(key, args);
  }
}
