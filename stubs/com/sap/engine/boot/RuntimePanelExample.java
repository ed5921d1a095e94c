// Stand-in for the application-server host's administration tool: it starts the host as the
// Launcher does (settings "jms.port", "jms.servers"), opens the JMS runtime panel in a window on
// the management interface the service registered on the first server node, and stops the host
// when the window is closed.
package com.sap.engine.boot;

import com.sap.engine.frame.Host;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.jms.gui.JMSRuntimeLogical;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class RuntimePanelExample {

  public static void main(String[] args) throws Exception {
    final Host host = Launcher.start(Integer.getInteger("jms.port", 5555).intValue(),
        Integer.getInteger("jms.servers", 1).intValue());
    final ManagementInterface runtime = host.getNodes()[1].getManagementInterface();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JMSRuntimeLogical panel = new JMSRuntimeLogical();
        try {
          panel.setEnvironment("SAPJ2EEEngineVisualAdministrator", null);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        panel.show(runtime);
        JFrame frame = new JFrame("JMS runtime");
        frame.getContentPane().add(panel.getRuntimeControlComponent());
        frame.setSize(480, 320);
        frame.addWindowListener(new WindowAdapter() {
          public void windowClosed(WindowEvent e) {
            try {
              host.stop();
            } catch (InterruptedException ignored) {
              // exiting anyway
            }
            System.exit(0);
          }
        });
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
      }
    });
  }
}
