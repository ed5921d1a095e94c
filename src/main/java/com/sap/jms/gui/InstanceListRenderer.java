/*
 * Renders each JMS server instance in a Swing list as its instance name. Selected cells use the
 * look-and-feel list selection colors, and other cells use tree text colors. A single label serves
 * as the renderer for every cell and is returned after being reconfigured.
 */
package com.sap.jms.gui;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.Color;
import java.awt.Component;

import javax.jms.JMSException;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class InstanceListRenderer extends JLabel implements ListCellRenderer {

  private static final Location tracer = Location.getLocation("com.sap.jms.gui.InstanceListRenderer");
  private static final Category logger = Category.getCategory("/System/Server");

  private Color stopped_color = Color.red;

  public InstanceListRenderer() {
    // A JLabel is not opaque by default, and without this the background color set for each cell
    // would not be painted.
    setOpaque(true);
  }

  public Component getListCellRendererComponent(JList list,    // the list
      Object value,      // value to display
      int index,         // cell index
      boolean isSelected,// is the cell selected
      boolean cellHasFocus)
  {

    try {
      setText(((JMSServerInstanceMBean)value).getInstanceName());
      setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("Tree.textBackground"));
      setForeground(isSelected ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("Tree.textForeground"));
    } catch (JMSException jmse) {
      // If the instance name can't be read, the failure is logged and the label is returned
      // unchanged, still showing the text and colors of the cell rendered before it.
      logger.warningT(tracer, "getListCellRendererComponent", "Could not get ListCellRendererComponent due to " + jmse.getMessage());
      LoggingHelper.traceThrowable(Severity.WARNING, tracer, "getListCellRendererComponent", jmse);
    }

    return this;
  }

  protected boolean isStarted(Object value) throws JMSException {
    JMSServerInstanceMBean mbean = (JMSServerInstanceMBean) value;
    if (mbean.isStarted()) {
      return true;
    }
    return false;
  }
}
