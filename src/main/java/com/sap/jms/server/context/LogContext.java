/*
 * Adds the com.sap.tc.logging Category and Location to the log-level contract.
 */
package com.sap.jms.server.context;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public interface LogContext extends LogControllerContext {

  public Category getCategory();

  public Location getLocation();
}
