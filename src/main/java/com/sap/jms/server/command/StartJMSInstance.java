/*
 * Implements the START shell command: it resolves an instance name, defaulting to
 * DEFAULT_INSTANCE, asks the server container to start that instance and reports progress on
 * m_writer inherited from JMSBaseCommand.
 */
package com.sap.jms.server.command;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.jms.server.JMSServerContainer;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

public class StartJMSInstance extends JMSBaseCommand {

  public StartJMSInstance(JMSServerContainer server_container) {
    super(server_container);
  }

  /**
   * An empty array, a first argument of -?, or one beginning with -h in any case shows help. Only
   * args[1] is read as the name. The done line prints only if startJMSServerInstance returns
   * normally; a JMSException prints just its message.
   */
  public void exec(Environment env, InputStream in, OutputStream out, String[] args) {
    if (args.length == 0 || args[0].equals("-?") || args[0].toLowerCase().startsWith("-h")) {
      m_writer.println(getHelpMessage());
      return;
    }

    printError(args.length, 2);
    String instance_name = DEFAULT_INSTANCE;
    if (args.length > 1) {
      instance_name = args[1];
    }

    // A second word of -? or -help shows help instead of being used as an instance name.
    if (instance_name.equalsIgnoreCase("-?") || instance_name.equalsIgnoreCase("-help")) {
      m_writer.println(getHelpMessage());
      return;
    }
      
    
    try {
      m_writer.println("Starting JMS Server Instance \"" + instance_name + "\"...");
      m_server_container.startJMSServerInstance(instance_name);
      m_writer.println("Starting JMS Server Instance \"" + instance_name + "\"...done");
    } catch (JMSException jmse) {
      m_writer.println(jmse.getMessage());
    }
  }

  public String getName() {
    return "START";
  }

  public String getHelpMessage() {
    return "Starts JMS instance with specified name. \n" +
           "If no name is specified, then the instance with 'default' name is started.\n\t\t " +
           "Usage: START [instanceName]\n\t\t " +
           "Parameters: \n\t\t\t   " +
           "[instanceName] - The name of the instance to start.";
  }
}
