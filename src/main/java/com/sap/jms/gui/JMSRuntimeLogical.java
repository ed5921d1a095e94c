/*
 * Runtime view for the JMS service. It keeps the JMSManagementInterface it is given, and on show
 * it feeds the view the service MBean, server container, cluster node ID and remote security taken
 * from that interface. It offers no menu or buttons and ignores the user tree and task manager.
 */
package com.sap.jms.gui;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.gui.UserNode;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.engine.interfaces.visual_administration.UnsupportedEditorException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;

public class JMSRuntimeLogical extends JMSRuntimeView {

  private JMSManagementInterface mi;

  public JComponent getRuntimeControlComponent() {
    return this;
  }

  public JMenu getRuntimeMenu() {
    return null;
  }

  public JButton[] getRuntimeButtons() {
    return null;
  }

  public void setRuntime(ManagementInterface mi) {
    this.mi = (JMSManagementInterface) mi;
  }

  public void setGlobalRuntime(ManagementInterface mi) {
    this.mi = (JMSManagementInterface) mi;
  }

  public void freeResources() {
    super.freeResources();
  }

  public void setUserTree(UserNode rootNode) {}

  public void setTaskManager(EditorViewManager editorViewManager) {}

  public void setEnvironment(String toolName,
      Object environment) throws UnsupportedEditorException {
    // Any other tool name throws a RuntimeException rather than the declared
    // UnsupportedEditorException.
    if (!toolName.equals("SAPJ2EEEngineVisualAdministrator")) {
      throw new RuntimeException("These properties of the editor are supported only in InQMy Visual Administrator!");
    }
  }

  public void show(ManagementInterface serviceRuntimeInterface) {
    this.mi = (JMSManagementInterface)serviceRuntimeInterface;
    setServiceMBean(mi.getJMSServiceMBean());
    setJMSServerContainer(mi.getJMSServerContainer());
    // The instance list is built after the MBean and container are passed in and before the node
    // ID and security are set.
    initInstanceList();
    setClusterNodeId(mi.getClusterNodeId());
    setRemoteSecurity(mi.getJMSRemoteSecurity());
  }
}
