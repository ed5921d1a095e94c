/*
 * Implements the LIST sub-command. It asks the dispatcher frame for its client connections and
 * prints a boxed title with the count, a column header, and one row per connection. Each row holds
 * the connection ID plus the ID, name and state of the cluster element stored as that connection's
 * private data. It relies on the writer already being set, as JMSCommandProxy does before calling
 * exec.
 */
package com.sap.jms.dispatcher.command;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.jms.dispatcher.JMSDispatcherFrame;
import com.sap.jms.util.PrintfWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A JMS ListConnections Command.
 */
public class ListConnections extends JMSBaseCommand {

  static final String FMT1 = "-----------------------------------------------------------------------------------";
  /**
   * Pads the title to 79 columns between the bars, so titles up to that length keep the box at a
   * fixed width.
   */
  static final String FMT2 = "| %-79s |";
  static final String FMT3 = FMT1;


  public ListConnections(JMSDispatcherFrame frame) {
    super(frame);
  }


  public void exec(Environment environment, InputStream in, OutputStream out, String[] parameters) {
    // parameters[0] is the sub-command word (LIST). Prints help when there are no parameters,
    // more than two, or a first argument after the word of -? or starting with -h in any case.
    if (parameters.length == 0 || (parameters.length > 2) || (parameters.length == 2 && (parameters[1].equals("-?") || parameters[1].toLowerCase().startsWith("-h")))) {
      super.m_writer.println(getHelpMessage());
      return;
    }
    PrintfWriter.Arg args = new PrintfWriter.Arg();

    Connection[] connections = super.m_frame.getConnections();

    // With three connections the title reads "List of 3 JMS client connections connected to the
    // JMS servers".
    String title = "List of "+ Integer.toString(connections.length) +" JMS client connections connected to the JMS servers";
    printHeaders(super.m_writer, args, title);
    args.add("Connection ID");
    args.add("Server ID");
    args.add("Server Name");
    args.add("Server State");
    super.m_writer.printfln("%-16s %-16s %-16s %-16s", args);
    super.m_writer.println(FMT1);
    for(int i = 0; i < connections.length; i++) {
      Connection c = connections[i];
      // Each connection's private data is cast to ClusterElement, and the row's server columns
      // come from that element.
      ClusterElement server = (ClusterElement)c.getPrivateData();
      args.add(c.getConnectionId());
      args.add(server.getClusterId());
      args.add(server.getName());
      args.add(getServerState(server));
      super.m_writer.printfln("%-16d %-16d %-16s %-16s", args);
    }
  }

  private String getServerState(ClusterElement cluster_element) {
    // Only state codes 0, 2, 3, 5 and 6 have labels. Any other code, such as 1 or 4, prints as
    // N/A.
    switch(cluster_element.getState()) {
    case 0:
      return "initial";
    case 2:
      return "starting";
    case 3:
      return "running";
    case 5:
      return "stopping";
    case 6:
      return "stopped";
    default:
      return "N/A";
    }
  }


  public String getName() {
    return "LIST";
  }


  public String getHelpMessage() {
    return
      " Lists all client connections and the associated for them server nodes.\n" +
      " Usage: JMS LIST"+ "\n ";
  }


  protected void printHeaders(PrintfWriter out, PrintfWriter.Arg args, String text) {
    out.println(FMT1);
    out.printfln(FMT2, args.add(text));
    out.println(FMT3);
  }

}
