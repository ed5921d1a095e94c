// Stand-in for the application-server host: the shell of one node. It keeps the commands the
// services register and executes typed lines ("jms list ...") with them.
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class HostShell implements ShellInterface {

  private final HashMap registered = new HashMap();
  private int lastId;

  public synchronized int registerCommands(Command[] commands) {
    registered.put(new Integer(++lastId), commands);
    return lastId;
  }

  public synchronized void unregisterCommands(int id) {
    registered.remove(new Integer(id));
  }

  /**
   * Runs the command named by the first word of the line (any case) with the other words as its
   * arguments; a command that fails is reported on the output. Returns false when no such
   * command is registered.
   */
  public boolean execute(String line, InputStream in, OutputStream out) {
    StringTokenizer words = new StringTokenizer(line);
    if (!words.hasMoreTokens()) {
      return true;
    }
    Command command = find(words.nextToken());
    if (command == null) {
      return false;
    }
    ArrayList args = new ArrayList();
    while (words.hasMoreTokens()) {
      args.add(words.nextToken());
    }
    try {
      command.exec(null, in, out, (String[]) args.toArray(new String[args.size()]));
    } catch (RuntimeException e) {
      PrintStream report = new PrintStream(out);
      report.println("Command " + line.trim() + " failed: " + e);
      report.flush();
    }
    return true;
  }

  private synchronized Command find(String name) {
    for (Iterator i = registered.values().iterator(); i.hasNext();) {
      Command[] commands = (Command[]) i.next();
      for (int j = 0; j < commands.length; j++) {
        if (commands[j].getName().equalsIgnoreCase(name)) {
          return commands[j];
        }
      }
    }
    return null;
  }
}
