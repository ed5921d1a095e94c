/*
 * Top-level JMS shell command that passes each call to a registered sub-command named by the first
 * parameter. Matching ignores case and uses a static table shared by every proxy. With no
 * parameters, or a word that matches nothing, it prints its own help.
 */
package com.sap.jms.dispatcher.command;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A JMS Command.
 */
public class JMSCommandProxy extends JMSBaseCommand {

  static Hashtable m_commands = new Hashtable();


  /**
   * Keys are upper-cased names, so registering a second command with the same name replaces the
   * first.
   */
  public static void registerCommand(Command command) {
    m_commands.put(command.getName().toUpperCase(), command);
  }


  public synchronized void exec(Environment environment, InputStream in, OutputStream out, String[] parameters) {
    setWriter(out);
    if (parameters.length < 1) {
      super.m_writer.println(getHelpMessage());
      return;
    }

    Command command = (Command) m_commands.get(parameters[0].toUpperCase());
    if (command == null) {
      super.m_writer.println(getHelpMessage());
      return;
    }

    // The sub-command gets its writer here and then receives the full parameter array, with the
    // sub-command word still at index 0.
    if (command instanceof JMSBaseCommand) {
      ((JMSBaseCommand) command).setWriter(out);
    }

    command.exec(environment, in, out, parameters);
  }


  public String getName() {
    return "JMS";
  }


  public String getHelpMessage() {
    return
      " JMS Command on the dispatcher is LIST client connections" + "\n" +
      " Usage: JMS LIST"+ "\n ";
  }

}
