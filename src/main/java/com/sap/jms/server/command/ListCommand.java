/*
 * Implements the LIST shell command, which prints runtime details of JMS server instances. exec
 * uses the inner CmdLineArgs to turn the raw arguments into an option code and an optional
 * instance name. It then calls list once for the named instance, or once for each name the
 * container reports. list asks that instance's DebugService to write one section, or all of them,
 * to m_writer, inherited from JMSBaseCommand. Help requests and argument errors print the usage
 * text instead.
 */
package com.sap.jms.server.command;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.JMSServerInstance;
import com.sap.jms.server.service.DebugService;
import com.sap.jms.util.ResourceAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

public class ListCommand extends JMSBaseCommand {
  private static final String COMMAND_NAME = "LIST";

  /**
   * Returned by getHelpMessage and printed after any argument error or help request.
   */
  private static final String HELP_MESSAGE = "\n" + "Displays details on the JMS runtime environment.\n\n"
      + "Usage: JMS LIST [<option>] [<instanceName>]\n\n" + "Options:\n"
      + "  CONFIGURATION  Displays the configuration of the specified instance.\n"
      + "  DESTINATIONS   Displays the active destinations within the specified\n" + "                 instance.\n"
      + "  CONNECTIONS    Displays the active connections within the specified\n" + "                 instance.\n"
      + "  SESSIONS       Displays the active sessions within the specified\n" + "                 instance.\n"
      + "  PRODUCERS      Displays the active producers within the specified\n" + "                 instance.\n"
      + "  CONSUMERS      Displays the active consumers within the specified\n" + "                 instance.\n"
      + "  BROWSERS       Displays the active browsers within the specified\n" + "                 instance.\n"
      + "  SUBSCRIPTIONS  Displays the registered durable subscriptions within\n" + "                 the specified instance.\n"
      + "  DEADMSGS       Displays the dead messages for all destinations within\n" + "                 the specified instance.\n"
      + "\n" + "Parameters:\n" + "  instanceName   The name of the JMS instance for which to display\n"
      + "                 the runtime information.\n" + "\n" + "Defaults:\n"
      + "  If no instanceName is specified, the information is shown\n"
      + "  for all available JMS instances.\n"
      + "\n"
      + "  If no option is given, full details are displayed.\n"
      + "\n";

  public ListCommand(JMSServerContainer server_container) {
    super(server_container);
  }

  /**
   * Output goes only to m_writer; env, in and out are not read. The whole body sits in one try, so
   * an exception while listing several instances stops at that instance, skips the rest and prints
   * a stack trace instead of propagating.
   */
  public void exec(Environment env, InputStream in, OutputStream out, String[] args) {
    try {
      CmdLineArgs cmdLine = new CmdLineArgs(args);
      int option = cmdLine.getOption();
      // if there is invalid command line or request for help
      if (option == CmdLineArgs.OPTION_HELP) {
        // print the invalid command line error
        String error = cmdLine.getError();
        // error is set only for an unknown option or a wrong argument count; an explicit help flag
        // leaves it null, so only the usage text prints.
        if (error != null)
          m_writer.println(error);

        // print the usage message
        m_writer.println(getHelpMessage());
        return;
      }

      String instance = cmdLine.getInstance();
      // if no instance name is given list all instances
      if (instance == null) {
        String[] instances = m_server_container.getInstanceNames();
        // A null array means there are no instances; an empty array passes this check and the loop
        // prints nothing at all.
        if (instances != null) {
          for (int i = 0; i < instances.length; i++) {
            list(instances[i], option);
          }
          return;
        }
        m_writer.println("There are no available instances");
        return;
      }

      // list instance
      list(instance, option);
    } catch (Exception e) {
      m_writer.println(ResourceAccessor.getStackTrace(e));
    }
  }

  /**
   * Serves both the single-instance and all-instances paths. A missing instance only prints a
   * message and returns, so listing every instance goes on to the next name.
   */
  private void list(String instanceName, int option) throws IOException, JMSException {
    // get instance
    JMSServerInstance instance = m_server_container.getJMSServerInstance(instanceName);
    if (instance == null) {
      m_writer.println("Instance with name " + instanceName + " could not be found.");
      return;
    }

    DebugService debugService = instance.getServiceContext().getDebugService();

    switch (option) {
    // The only case that does not call dumpInstanceName first; it writes every section in the same
    // order the options appear in the help text.
    case CmdLineArgs.OPTION_ALL:
      debugService.dumpConfiguration(m_writer);
      debugService.dumpDestinations(m_writer);
      debugService.dumpConnections(m_writer);
      debugService.dumpSessions(m_writer);
      debugService.dumpProducers(m_writer);
      debugService.dumpConsumers(m_writer);
      debugService.dumpBrowsers(m_writer);
      debugService.dumpDurableSubscriptions(m_writer);
      debugService.dumpDeadMessages(m_writer);
      break;
    case CmdLineArgs.OPTION_CONFIGURATION:
      debugService.dumpConfiguration(m_writer);
      break;
    case CmdLineArgs.OPTION_DESTINATIONS:
      // Each single-section case writes the instance name before its section, so output from
      // consecutive instances can be told apart.
      debugService.dumpInstanceName(m_writer);
      debugService.dumpDestinations(m_writer);
      break;
    case CmdLineArgs.OPTION_CONNECTIONS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpConnections(m_writer);
      break;
    case CmdLineArgs.OPTION_SESSIONS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpSessions(m_writer);
      break;
    case CmdLineArgs.OPTION_PRODUCERS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpProducers(m_writer);
      break;
    case CmdLineArgs.OPTION_CONSUMERS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpConsumers(m_writer);
      break;
    case CmdLineArgs.OPTION_BROWSERS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpBrowsers(m_writer);
      break;
    case CmdLineArgs.OPTION_SUBSCRIPTIONS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpDurableSubscriptions(m_writer);
      break;
    case CmdLineArgs.OPTION_DEADMSGS:
      debugService.dumpInstanceName(m_writer);
      debugService.dumpDeadMessages(m_writer);
      break;
    default:
      m_writer.println(getHelpMessage());
      break;
    }
  }

  public String getName() {
    return COMMAND_NAME;
  }

  public String getHelpMessage() {
    return HELP_MESSAGE;
  }

  /**
   * Parses the argument array once in its constructor, and callers read the result through the
   * getters. Arguments count from index 1 because args[0] is the command word itself.
   */
  public class CmdLineArgs {
    public static final int OPTION_HELP = 0x1;
    public static final int OPTION_ALL = 0x2;
    public static final int OPTION_CONFIGURATION = 0x3;
    public static final int OPTION_DESTINATIONS = 0x4;
    public static final int OPTION_CONNECTIONS = 0x5;
    public static final int OPTION_SESSIONS = 0x6;
    public static final int OPTION_PRODUCERS = 0x7;
    public static final int OPTION_CONSUMERS = 0x8;
    public static final int OPTION_BROWSERS = 0x9;
    public static final int OPTION_SUBSCRIPTIONS = 0xA;
    public static final int OPTION_DEADMSGS = 0xB;

    /**
     * Starts at 0, and no option code is 0, so an unchanged value after setOption means the word
     * matched no keyword.
     */
    private int option = 0;
    private String instance = null;
    private String error = null;

    /**
     * Examples: {"LIST"} gives OPTION_ALL with no instance; {"LIST","sessions"} gives
     * OPTION_SESSIONS for all instances; {"LIST","node1"} gives OPTION_ALL for node1;
     * {"LIST","foo","node1"} gives OPTION_HELP with error "Unknown option: foo". Any other length,
     * including an empty array, gives OPTION_HELP with an argument-count error.
     */
    public CmdLineArgs(String[] args) {
      String arg = null;
      switch (args.length) {
      case 1:
        // LIST
        // display full details for all instances
        option = OPTION_ALL;
        break;
      case 2:
        // LIST instanceName or LIST <option>
        arg = args[1];
        setOption(arg);
        // A second word matching a keyword in any case is always read as an option, so an instance
        // named like a keyword cannot be listed in this form; a help flag also sets a nonzero code
        // and is not taken as a name.
        if (option == 0) {
          // display full details for particular instance
          option = OPTION_ALL;
          instance = arg;
        }
        break;
      case 3:
        // LIST <option> instanceName
        // possible error
        arg = args[1];
        setOption(arg);
        if (option == 0) {
          // this option is unknown
          option = OPTION_HELP;
          error = "Unknown option: " + arg;
        }

        // check for instance name
        arg = args[2];
        // A help flag in the last position overrides even a valid option but keeps any error
        // already recorded for the first word; otherwise the name is stored even after an unknown
        // option, though exec returns on OPTION_HELP before using it.
        if (isHelp(arg)) {
          // help option
          option = OPTION_HELP;
        } else
          instance = arg;
        break;
      default:
        option = OPTION_HELP;
        error = "Incorrect number of arguments";
        break;
      }
    }

    public int getOption() {
      return option;
    }

    public String getInstance() {
      return instance;
    }

    public String getError() {
      return error;
    }

    /**
     * "-?" must match exactly, while -h and -help match in any letter case.
     */
    private boolean isHelp(String arg) {
      return arg.equals("-?") || arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("-help");
    }

    /**
     * Leaves option unchanged when nothing matches, so it detects a keyword only while option is
     * still 0.
     */
    private void setOption(String arg) {
      if (isHelp(arg))
        option = OPTION_HELP;
      else if (arg.equalsIgnoreCase("CONFIGURATION"))
        option = OPTION_CONFIGURATION;
      else if (arg.equalsIgnoreCase("DESTINATIONS"))
        option = OPTION_DESTINATIONS;
      else if (arg.equalsIgnoreCase("CONNECTIONS"))
        option = OPTION_CONNECTIONS;
      else if (arg.equalsIgnoreCase("SESSIONS"))
        option = OPTION_SESSIONS;
      else if (arg.equalsIgnoreCase("PRODUCERS"))
        option = OPTION_PRODUCERS;
      else if (arg.equalsIgnoreCase("CONSUMERS"))
        option = OPTION_CONSUMERS;
      else if (arg.equalsIgnoreCase("BROWSERS"))
        option = OPTION_BROWSERS;
      else if (arg.equalsIgnoreCase("SUBSCRIPTIONS"))
        option = OPTION_SUBSCRIPTIONS;
      else if (arg.equalsIgnoreCase("DEADMSGS"))
        option = OPTION_DEADMSGS;
    }
  }
}
