package com.sap.jms.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A PrintWriter with a small C-like formatter. A format specifier is
 * <code>%[-][width](s|d|x)</code>; each one takes the next value of the {@link Arg}, which is
 * emptied once the format is written. "-" justifies left, otherwise right.
 */
public class PrintfWriter extends PrintWriter {

  /**
   * Collects the values for one printf call, in the order of the format specifiers.
   */
  public static class Arg {

    private ArrayList values = new ArrayList();

    public Arg add(String value) {
      values.add(value);
      return this;
    }

    public Arg add(long value) {
      values.add(new Long(value));
      return this;
    }

    void clear() {
      values.clear();
    }
  }

  private boolean autoFlush;

  public PrintfWriter(OutputStream out) {
    super(out, true);
    autoFlush = true;
  }

  public PrintfWriter(Writer out, boolean autoFlush) {
    super(out, autoFlush);
    this.autoFlush = autoFlush;
  }

  public void printf(String format, Arg args) {
    write(format(format, args));
    if (autoFlush) {
      flush();
    }
  }

  public void printfln(String format, Arg args) {
    println(format(format, args));
  }

  private static String format(String format, Arg args) {
    StringBuffer out = new StringBuffer();
    int next = 0;
    int len = format.length();
    int i = 0;
    while (i < len) {
      char c = format.charAt(i++);
      if (c != '%') {
        out.append(c);
        continue;
      }
      int start = i;
      boolean left = false;
      if (i < len && format.charAt(i) == '-') {
        left = true;
        i++;
      }
      int width = 0;
      while (i < len && Character.isDigit(format.charAt(i))) {
        width = width * 10 + (format.charAt(i++) - '0');
      }
      char conv = (i < len) ? format.charAt(i) : 0;
      if (conv != 's' && conv != 'd' && conv != 'x') {
        // not a specifier: write it as it stands
        out.append('%');
        i = start;
        continue;
      }
      i++;
      Object value = (next < args.values.size()) ? args.values.get(next++) : null;
      String text;
      if (conv == 'x' && value instanceof Long) {
        text = Long.toHexString(((Long) value).longValue());
      } else {
        text = String.valueOf(value);
      }
      if (left) {
        out.append(text);
      }
      for (int pad = text.length(); pad < width; pad++) {
        out.append(' ');
      }
      if (!left) {
        out.append(text);
      }
    }
    args.clear();
    return out.toString();
  }
}
