package com.sap.jms.gui;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.jms.configuration.JMSRemoteSecurityInterface;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.server.RemoteServerContainer;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.awt.BorderLayout;

import javax.jms.JMSException;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Runtime panel of the JMS service: the cluster node it shows and the list of the JMS server
 * instances, each drawn by InstanceListRenderer.
 */
public class JMSRuntimeView extends JPanel {

  private static final Location tracer = Location.getLocation("com.sap.jms.gui.JMSRuntimeView");
  private static final Category logger = Category.getCategory("/System/Server");

  protected JMSServiceMBean m_service_bean;
  protected RemoteServerContainer m_server_container;
  protected JMSRemoteSecurityInterface m_security;
  protected int m_cluster_node;

  private DefaultListModel m_instances = new DefaultListModel();
  private JList m_instance_list = new JList(m_instances);
  private JLabel m_node_label = new JLabel();

  public JMSRuntimeView() {
    super(new BorderLayout());
    m_instance_list.setCellRenderer(new InstanceListRenderer());
    add(m_node_label, BorderLayout.NORTH);
    add(new JScrollPane(m_instance_list), BorderLayout.CENTER);
  }

  public void setServiceMBean(JMSServiceMBean bean) {
    m_service_bean = bean;
  }

  public void setJMSServerContainer(RemoteServerContainer container) {
    m_server_container = container;
  }

  public void setRemoteSecurity(JMSRemoteSecurityInterface security) {
    m_security = security;
  }

  public void setClusterNodeId(int id) {
    m_cluster_node = id;
    m_node_label.setText("Cluster node " + id);
  }

  /**
   * Fills the list with the server instances of the service MBean set before. If they cannot be
   * read, the list stays empty and the failure is logged.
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
      LoggingHelper.traceThrowable(400, tracer, "initInstanceList", e);
    }
  }

  /**
   * Empties the list and drops the references to the service.
   */
  public void freeResources() {
    m_instances.clear();
    m_service_bean = null;
    m_server_container = null;
    m_security = null;
  }
}
