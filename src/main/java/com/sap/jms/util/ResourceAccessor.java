package com.sap.jms.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a message key and its arguments into the text of a message. No resource bundle with the
 * texts of the keys is shipped, so the text is the key followed by its arguments.
 */
public class ResourceAccessor {

  public static String formatString(String key, Object[] args) {
    if (args == null || args.length == 0) {
      return key;
    }
    StringBuffer text = new StringBuffer(key);
    for (int i = 0; i < args.length; i++) {
      text.append(i == 0 ? ": " : ", ").append(args[i]);
    }
    return text.toString();
  }

  public static String getStackTrace(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
