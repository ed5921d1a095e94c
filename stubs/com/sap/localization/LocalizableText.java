/*
 * Stand-in for the application-server host's localization library: a message text that can be
 * rendered for a locale and time zone.
 */
package com.sap.localization;

import java.util.Locale;
import java.util.TimeZone;

public interface LocalizableText {

  String format(Locale locale, TimeZone timeZone);
}
