/*
 * Shared base for JMS shell commands. Subclasses supply exec, the name and the help text, while
 * the base fixes the group to JMS and the shell provider. It also holds the dispatcher frame and
 * an output writer, and setWriter must create that writer before exec prints.
 */
package com.sap.jms.dispatcher.command;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.jms.dispatcher.JMSDispatcherFrame;
import com.sap.jms.util.PrintfWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base implementation of Command interface.
 */
public abstract class JMSBaseCommand implements Command {

  protected PrintfWriter m_writer;
  protected JMSDispatcherFrame m_frame;


  protected JMSBaseCommand() {
  }


  protected JMSBaseCommand(JMSDispatcherFrame frame) {
    this.m_frame = frame;
  }


  public abstract void exec(Environment environment, InputStream in, OutputStream out, String[] parameters);


  public abstract String getName();


  public String getGroup() {
    return "JMS";
  }


  public String[] getSupportedShellProviderNames() {
    String[] result = new String[]{"InQMyShell"};
    return result;
  }


  public abstract String getHelpMessage();


  /**
   * Wraps the shell's output stream. JMSCommandProxy calls this on itself and on the chosen
   * sub-command before exec runs.
   */
  protected void setWriter(OutputStream out) {
    m_writer = new PrintfWriter(out);
  }

}
