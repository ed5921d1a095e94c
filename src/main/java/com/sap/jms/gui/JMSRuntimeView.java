package com.sap.jms.gui;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.server.RemoteServerContainer;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.jms.JMSException;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Runtime panel of the JMS service: the cluster node it shows, the list of the JMS server
 * instances, each drawn by InstanceListRenderer, and the destinations of the selected instance;
 * its START and STOP buttons start and stop the selected instance through the server container.
 */
public class JMSRuntimeView extends JPanel {

  private static final Location tracer = Location.getLocation("com.sap.jms.gui.JMSRuntimeView");
  private static final Category logger = Category.getCategory("/System/Server");

  protected JMSServiceMBean m_service_bean;
  protected RemoteServerContainer m_container;

  private DefaultListModel m_instances = new DefaultListModel();
  private JList m_instance_list = new JList(m_instances);
  private JLabel m_node_label = new JLabel();
  private DefaultListModel m_destinations = new DefaultListModel();

  public JMSRuntimeView() {
    super(new BorderLayout());
    m_instance_list.setCellRenderer(new InstanceListRenderer());
    m_instance_list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        showDestinations((JMSServerInstanceMBean) m_instance_list.getSelectedValue());
      }
    });
    add(m_node_label, BorderLayout.NORTH);
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_instance_list),
        new JScrollPane(new JList(m_destinations))), BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    buttons.add(actionButton(JMSRuntimeConstants.START));
    buttons.add(actionButton(JMSRuntimeConstants.STOP));
    add(buttons, BorderLayout.SOUTH);
  }

  private JButton actionButton(final String action) {
    JButton button = new JButton(action);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runAction(action);
      }
    });
    return button;
  }

  public void setServiceMBean(JMSServiceMBean bean) {
    m_service_bean = bean;
  }

  public void setJMSServerContainer(RemoteServerContainer container) {
    m_container = container;
  }

  /**
   * The panel does not read the security helper.
   */
  public void setRemoteSecurity(JMSRemoteSecurityInterface security) {
  }

  public void setClusterNodeId(int id) {
    m_node_label.setText("Cluster node " + id);
  }

  /**
   * Fills the list with the server instances of the service MBean set before and selects the
   * first. If they cannot be read, the list stays empty and the failure is logged.
   */
  public void initInstanceList() {
    m_instances.clear();
    try {
      JMSServerInstanceMBean[] instances = m_service_bean.getServerInstances();
      for (int i = 0; i < instances.length; i++) {
        m_instances.addElement(instances[i]);
      }
    } catch (JMSException e) {
      logger.warningT(tracer, "initInstanceList", "Could not read the JMS server instances due to " + e.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "initInstanceList", e);
    }
    m_instance_list.setSelectedIndex(0);
  }

  /**
   * Lists the destination names of the instance (none for null). If they cannot be read, the list
   * stays empty and the failure is logged.
   */
  protected void showDestinations(JMSServerInstanceMBean instance) {
    m_destinations.clear();
    try {
      String[] names = instance == null ? new String[0] : instance.getDestinationNames();
      for (int i = 0; i < names.length; i++) {
        m_destinations.addElement(names[i]);
      }
    } catch (JMSException e) {
      logger.warningT(tracer, "showDestinations", "Could not read the destinations due to " + e.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "showDestinations", e);
    }
  }

  /**
   * Starts or stops (JMSRuntimeConstants.START, STOP) the selected instance through the server
   * container, reads the lists again and names the action and the instance in a message box, or
   * shows the failure's message there. With no instance selected it does nothing.
   */
  protected void runAction(String action) {
    JMSServerInstanceMBean instance = (JMSServerInstanceMBean) m_instance_list.getSelectedValue();
    if (instance == null) {
      return;
    }
    int index = m_instance_list.getSelectedIndex();
    try {
      String name = instance.getInstanceName();
      if (JMSRuntimeConstants.START.equals(action)) {
        m_container.startJMSServerInstance(name);
      } else {
        m_container.stopJMSServerInstance(name);
      }
      initInstanceList();
      m_instance_list.setSelectedIndex(index);
      showMessage(action + ": JMS server instance " + name, JOptionPane.INFORMATION_MESSAGE);
    } catch (JMSException e) {
      logger.warningT(tracer, "runAction", "Could not " + action + " the JMS server instance due to " + e.getMessage());
      showMessage(action + " failed: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
  }

  protected void showMessage(String message, int type) {
    JOptionPane.showMessageDialog(this, message, "JMS", type);
  }

  /**
   * Empties the lists and drops the references to the service.
   */
  public void freeResources() {
    m_instances.clear();
    m_destinations.clear();
    m_service_bean = null;
    m_container = null;
  }
}
