/*
 * Single "JMS" shell entry point that dispatches to sub-commands kept by upper-cased name in one
 * static table shared by all proxies. exec sets the writer on the chosen JMSBaseCommand and passes
 * it the full argument array, first word included, so each sub-command must skip its own name.
 */
package com.sap.jms.server.command;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class JMSCommandProxy extends JMSBaseCommand
{
  private static final String COMMAND_NAME = "JMS";
  private static final String HELP_MESSAGE =
    "\n" +
    "JMS Command.\n" +
    "\n" +
    "Usage:\n" +
    "  JMS LIST [CONFIGURATION|DESTINATIONS|CONNECTIONS|SESSIONS|PRODUCERS|CONSUMERS|BROWSERS|SUBSCRIPTIONS|DEADMSGS][<instanceName>]\n" +
    "  JMS LIST -?|-h       Shows the help message for the LIST command\n" +
    "\n" +
    "  JMS EXPORT -d -f <filename> [-i <instanceName>]\n" +
    "  JMS EXPORT -?|-h     Shows the help message for the EXPORT command\n" +
    "\n" +
    "  JMS IMPORT -f <filename>\n" +
    "  JMS IMPORT -?|-h     Shows the help message for the IMPORT command\n" +
    "\n";

  /**
   * Registering a second command under the same name replaces the first.
   */
  protected static Hashtable m_commands = new Hashtable();

  public static void registerCommand(Command command) {
    m_commands.put(command.getName().toUpperCase(), command);
  }

  public static void clearCommands(){
    m_commands.clear();
  }

  /**
   * Synchronized so two calls through this proxy cannot swap a sub-command's writer while it is
   * running.
   */
  public synchronized void exec(Environment clientEnv, InputStream inStream, OutputStream outStream, String[] arguments) {
    setWriter(outStream);

    if (arguments.length < 1) {
      super.m_writer.println(getHelpMessage());
      return;
    }

    // Both sides are upper-cased, so "import" finds the command registered as "IMPORT".
    Command command = (Command)m_commands.get(arguments[0].toUpperCase());
    if (command == null) {
      super.m_writer.println(getHelpMessage());
      return;
    }

    if( command instanceof JMSBaseCommand )
      ((JMSBaseCommand)command).setWriter(outStream);
    command.exec(clientEnv, inStream, outStream, arguments);
  }

  public String getName() {
    return COMMAND_NAME;
  }

  public String getHelpMessage() {
    return HELP_MESSAGE;
  }
}
